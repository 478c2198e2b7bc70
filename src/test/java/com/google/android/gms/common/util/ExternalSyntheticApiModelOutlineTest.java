/*
 * Checks, under Robolectric, three results of the overloaded m on
 * zzc$$ExternalSyntheticApiModelOutline0 against plain platform values: the activity's
 * back-invoked dispatcher, an interface descriptor string, and the two byte arrays of an HPKE
 * Message. The activity comes from startMainActivity, which Java reaches through ReplyKt, the
 * class holding the top-level functions of Reply.kt.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.crypto.hpke.Message;

import com.example.aplus.MainActivity;
import com.example.aplus.ReplyKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalSyntheticApiModelOutlineTest {
    @Test
    public void forwardersGiveWhatThePlatformGives() {
        MainActivity activity = ReplyKt.startMainActivity();
        // Compared by identity with assertSame, so an equal but distinct dispatcher would fail.
        assertSame(activity.getOnBackInvokedDispatcher(), zzc$$ExternalSyntheticApiModelOutline0.m(activity));

        assertEquals("com.example.IService",
                zzc$$ExternalSyntheticApiModelOutline0.m("com.example.IService").getInterfaceDescriptor());

        byte[] encapsulated = {1, 2};
        byte[] ciphertext = {3, 4, 5};
        Message message = zzc$$ExternalSyntheticApiModelOutline0.m(encapsulated, ciphertext);
        // Both arrays are compared element by element, in the order they were passed in.
        assertArrayEquals(encapsulated, message.getEncapsulated());
        assertArrayEquals(ciphertext, message.getCiphertext());
    }
}
