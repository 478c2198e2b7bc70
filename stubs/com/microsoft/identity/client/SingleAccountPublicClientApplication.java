/*
 * Stand-in for MSAL's single-account application (a sign-in service, not rebuilt). It holds one
 * account: in the device's account store, which stands for what lives outside the app, and in the
 * app's own MSAL cache, which tells getCurrentAccountAsync whether the account changed outside the
 * app. Every token it answers is newly made.
 */
package com.microsoft.identity.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.client.exception.MsalException;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

class SingleAccountPublicClientApplication implements ISingleAccountPublicClientApplication {
    private static final String AUTHORITY = "https://login.microsoftonline.com/common";
    private final Context context;

    SingleAccountPublicClientApplication(Context context) {
        this.context = context;
    }

    static SharedPreferences deviceStore(Context context) {
        return context.getSharedPreferences("device_account_store", Context.MODE_PRIVATE);
    }

    private SharedPreferences appCache() {
        return context.getSharedPreferences("com.microsoft.identity.client.account", Context.MODE_PRIVATE);
    }

    private static IAccount read(SharedPreferences store) {
        String username = store.getString("username", null);
        return username == null ? null : new Account(username, store.getString("sid", ""));
    }

    private static void write(SharedPreferences store, IAccount account) {
        SharedPreferences.Editor editor = store.edit().clear();
        if (account != null) {
            editor.putString("username", account.getUsername())
                    .putString("sid", (String) account.getClaims().get("sid"));
        }
        editor.commit();
    }

    /** A test's pending error for the next request, taken once; null when there is none. */
    private static MsalException takePendingError() {
        String code = PublicClientApplication.nextRequestErrorCode;
        PublicClientApplication.nextRequestErrorCode = null;
        return code == null ? null : new MsalException(code, "request failed: " + code);
    }

    /** Answers a test's pending cancel or error; true when it did. */
    private static boolean answerPending(AuthenticationCallback callback) {
        if (PublicClientApplication.cancelNextRequest) {
            PublicClientApplication.cancelNextRequest = false;
            callback.onCancel();
            return true;
        }
        MsalException error = takePendingError();
        if (error != null) {
            callback.onError(error);
            return true;
        }
        return false;
    }

    @Override
    public void signIn(SignInParameters signInParameters) {
        AuthenticationCallback callback = signInParameters.callback;
        if (answerPending(callback)) {
            return;
        }
        if (read(deviceStore(context)) != null) {
            callback.onError(new MsalException("invalid_parameter", "An account is already signed in."));
            return;
        }
        // The login hint becomes the username, and the activity, scope and prompt are ignored,
        // while MSAL's signIn shows its interactive sign-in with them and takes the username from
        // the account that signs in.
        String username = signInParameters.loginHint == null ? "" : signInParameters.loginHint;
        IAccount account = new Account(username, UUID.randomUUID().toString());
        write(deviceStore(context), account);
        write(appCache(), account);
        callback.onSuccess(new Result(account));
    }

    @Override
    public void signOut(SignOutCallback callback) {
        MsalException error = takePendingError();
        if (error != null) {
            callback.onError(error);
            return;
        }
        write(deviceStore(context), null);
        write(appCache(), null);
        callback.onSignOut();
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, AuthenticationCallback callback) {
        if (answerPending(callback)) {
            return;
        }
        IAccount account = read(deviceStore(context));
        if (account == null) {
            callback.onError(new MsalException("no_current_account", "No account is signed in."));
            return;
        }
        callback.onSuccess(new Result(account));
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        IAccount prior = read(appCache());
        IAccount current = read(deviceStore(context));
        String priorName = prior == null ? null : prior.getUsername();
        String currentName = current == null ? null : current.getUsername();
        if (priorName == null ? currentName != null : !priorName.equals(currentName)) {
            write(appCache(), current);
            callback.onAccountChanged(prior, current);
        }
        callback.onAccountLoaded(current);
    }

    private static final class Account implements IAccount {
        private final String username;
        private final Map<String, ?> claims;

        Account(String username, String sid) {
            this.username = username;
            this.claims = Collections.singletonMap("sid", sid);
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getAuthority() {
            return AUTHORITY;
        }

        @Override
        public Map<String, ?> getClaims() {
            return claims;
        }
    }

    private static final class Result implements IAuthenticationResult {
        private final IAccount account;
        private final String accessToken = UUID.randomUUID().toString();

        Result(IAccount account) {
            this.account = account;
        }

        @Override
        public String getAccessToken() {
            return accessToken;
        }

        @Override
        public IAccount getAccount() {
            return account;
        }
    }
}
