/*
 * Stand-in for MSAL's PublicClientApplication: Microsoft's sign-in service is not rebuilt here.
 * Creating the app reads the raw config resource it is given, answers on the main looper as MSAL
 * does, and calls onError when the config cannot be read. The static calls below are for tests
 * only: they make the next creations fail, or the next request cancel or fail with an error code.
 */
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PublicClientApplication {
    private static int failingCreations;
    private static String creationErrorCode;
    static boolean cancelNextRequest;
    static String nextRequestErrorCode;

    public static void createSingleAccountPublicClientApplication(
            Context context,
            int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failingCreations > 0) {
                failingCreations--;
                listener.onError(new MsalException(creationErrorCode, "creation failed"));
                return;
            }
            JSONObject config;
            try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
                config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                config.getString("client_id");
            } catch (Exception e) {
                listener.onError(new MsalException("invalid_configuration", e.toString()));
                return;
            }
            listener.onCreated(new SingleAccountPublicClientApplication(context.getApplicationContext()));
        });
    }

    /** Tests only: the next {@code times} creations fail with errorCode. */
    public static void failNextCreations(int times, String errorCode) {
        failingCreations = times;
        creationErrorCode = errorCode;
    }

    /** Tests only: the next sign-in or silent request is cancelled. */
    public static void cancelNextRequest() {
        cancelNextRequest = true;
    }

    /** Tests only: the next sign-in, silent request or sign-out fails with errorCode. */
    public static void failNextRequest(String errorCode) {
        nextRequestErrorCode = errorCode;
    }

    /** Tests only: the account is removed on the device, outside the app. */
    public static void removeAccountOutsideApp(Context context) {
        SingleAccountPublicClientApplication.deviceStore(context).edit().clear().commit();
    }
}
