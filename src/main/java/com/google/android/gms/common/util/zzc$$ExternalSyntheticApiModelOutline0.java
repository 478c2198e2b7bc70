/*
 * Static one-line helpers that each build or fetch one platform object: a Flutter activity's
 * back-gesture dispatcher, a descriptor-tagged Binder, an HPKE message, a resources loader or a
 * profiling-trigger builder. No state is shared, so call order never matters.
 */
package com.google.android.gms.common.util;

import android.content.res.loader.ResourcesLoader;
import android.crypto.hpke.Message;
import android.os.Binder;
import android.os.ProfilingTrigger;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.android.FlutterActivity;

public final class zzc$$ExternalSyntheticApiModelOutline0 {
    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void m_2() {
    }

    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    public static Binder m(String descriptor) {
        return new Binder(descriptor);
    }

    public static Message m(byte[] encapsulated, byte[] ciphertext) {
        return new Message(encapsulated, ciphertext);
    }

    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    /**
     * The int is passed through unchanged; the caller still configures and builds the returned
     * builder.
     */
    public static ProfilingTrigger.Builder m(int triggerType) {
        return new ProfilingTrigger.Builder(triggerType);
    }
}
