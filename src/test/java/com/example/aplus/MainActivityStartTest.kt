/*
 * Relies on startMainActivity and call from Reply.kt. Values are read straight after the calls
 * return, so each channel must have answered by then.
 */
package com.example.aplus

import android.graphics.Color
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app and, in the Dart side's place, makes one call on each channel and prints each
 * reply. Also the start command (see README).
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsWithTransparentStatusBarAndEveryChannelAnswering() {
        val activity = startMainActivity()
        // Running the queued main-thread tasks lets startup work that was posted finish before the
        // status bar is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)

        // Insertion order keeps the printed lines and the values list in the order of the calls.
        val replies = linkedMapOf(
            "com.ricaplus/contact_pro checkPermission" to
                activity.call("com.ricaplus/contact_pro", "checkPermission", hashMapOf("type" to 0)),
            "com.ricaplus/authentication signOut" to
                activity.call("com.ricaplus/authentication", "signOut"),
            "com.ricaplus/location checkPermission" to
                activity.call("com.ricaplus/location", "checkPermission"),
            "com.ricaplus/rc_file_picker saveFile" to
                activity.call("com.ricaplus/rc_file_picker", "saveFile", hashMapOf("filePath" to ""))
        )
        replies.forEach { (call, reply) -> println("$call -> $reply") }
        // An empty filePath makes saveFile answer false.
        assertEquals(listOf(1, true, 1, false), replies.values.map { it.value })
    }
}
