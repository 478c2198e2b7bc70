/*
 * Drives the authentication method channel of MainActivity under Robolectric, steering outcomes
 * through static hooks on PublicClientApplication that cancel or fail the next request, fail
 * client creation, or remove an account outside the app. startApp idles the main looper after
 * starting, so the client built at start is ready before any call. token checks that a successful
 * reply carries a non-empty access token and sid. Tests compare sids to tell a reused account from
 * a new sign-in, and access tokens to tell a silent refresh from the original.
 */
package com.login.authentication

import android.os.Looper
import com.example.aplus.MainActivity
import com.example.aplus.Reply
import com.example.aplus.call
import com.example.aplus.startMainActivity
import com.microsoft.identity.client.PublicClientApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AuthenticationChannelTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startApp()
    }

    private fun startApp(): MainActivity {
        val started = startMainActivity()
        // Client creation completes on the main looper; without this idle, calls meet a client
        // that is not ready, as loginBeforeAndAfterCreation shows.
        shadowOf(Looper.getMainLooper()).idle()
        return started
    }

    private fun call(method: String, email: String? = null) =
        activity.call("com.ricaplus/authentication", method, email)

    @Suppress("UNCHECKED_CAST")
    private fun token(reply: Reply): Map<String, Any?> {
        assertEquals(null, reply.errorCode)
        val token = reply.value as Map<String, Any?>
        assertTrue((token["accessToken"] as String).isNotEmpty())
        assertTrue((token["sid"] as String).isNotEmpty())
        return token
    }

    @Test
    fun loginAnswersATokenWithSid() {
        token(call("login", "li@example.com"))
    }

    @Test
    fun loginErrorsAreMapped() {
        // Cancellation and chrome_not_installed map to the app's own codes, while server_error
        // comes back unchanged.
        PublicClientApplication.cancelNextRequest()
        assertEquals("AUTH_CANCELLED", call("login", "li@example.com").errorCode)
        PublicClientApplication.failNextRequest("chrome_not_installed")
        assertEquals("AUTH_BROWSER_LAUNCH_FAILED", call("login", "li@example.com").errorCode)
        PublicClientApplication.failNextRequest("server_error")
        assertEquals("server_error", call("login", "li@example.com").errorCode)
    }

    @Test
    fun loginWhileSignedInHandsOverToUpdateToken() {
        val first = token(call("login", "li@example.com"))
        // The second sign-in is refused with invalid_parameter and answered with a silent token.
        val second = token(call("login", "li@example.com"))
        // Same sid with a new access token: the second login is answered by a silent refresh of
        // the signed-in account.
        assertEquals(first["sid"], second["sid"])
        assertNotEquals(first["accessToken"], second["accessToken"])
    }

    @Test
    fun loginWhileSignedInElsewhereAnswersInsteadOfRetrying() {
        // Another start signs in after this one loaded no account.
        token(startApp().call("com.ricaplus/authentication", "login", "li@example.com"))
        // This activity started before the other one signed in, so it holds no account and answers
        // invalid_parameter instead of a token.
        assertEquals("invalid_parameter", call("login", "li@example.com").errorCode)
    }

    @Test
    fun loginBeforeAndAfterCreation() {
        val app = RuntimeEnvironment.getApplication()
        // Seeds both MSAL stores, a shared preferences file and a file in filesDir, so that
        // clearing them can be seen.
        app.getSharedPreferences("msal_cache", 0).edit().putString("k", "v").commit()
        val msalFile = File(app.filesDir, "msal_store.bin").apply { writeText("x") }
        PublicClientApplication.failNextCreations(1, "io_error")
        // Only created, never idled, so the client is still being built when login arrives and
        // AUTH_NOT_READY is answered.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = controller.get()
        assertEquals("AUTH_NOT_READY", call("login", "li@example.com").errorCode)
        shadowOf(Looper.getMainLooper()).idle()
        // The failed creation cleared the MSAL cache before its one retry, which succeeded.
        assertFalse(msalFile.exists())
        assertFalse(File(app.applicationInfo.dataDir, "shared_prefs/msal_cache.xml").exists())
        token(call("login", "li@example.com"))

        // Two failed creations exhaust the one retry, so login answers AUTH_INIT_FAILED.
        PublicClientApplication.failNextCreations(2, "io_error")
        activity = startApp()
        assertEquals("AUTH_INIT_FAILED", call("login", "li@example.com").errorCode)
    }

    @Test
    fun updateTokenForTheSameOrAnotherAccount() {
        // Asked before any login, update_token still answers a token.
        token(call("update_token", "li@example.com"))
        val signedIn = token(call("login", "li@example.com"))
        val silent = token(call("update_token", "li@example.com"))
        assertEquals(signedIn["sid"], silent["sid"])

        // Another account gets a different sid; invalid_grant and interaction_required each end in
        // a token with a new sid rather than an error.
        val other = token(call("update_token", "wang@example.com"))
        assertNotEquals(signedIn["sid"], other["sid"])

        PublicClientApplication.failNextRequest("invalid_grant")
        val renewed = token(call("update_token", "wang@example.com"))
        assertNotEquals(other["sid"], renewed["sid"])
        PublicClientApplication.failNextRequest("interaction_required")
        assertNotEquals(renewed["sid"], token(call("update_token", "wang@example.com"))["sid"])
    }

    @Test
    fun signOutAnswersWhetherItSignedOut() {
        // With nobody signed in, signOut answers true.
        assertEquals(true, call("signOut").value)
        token(call("login", "li@example.com"))
        // A failed removal answers false; trying again answers true.
        PublicClientApplication.failNextRequest("io_error")
        assertEquals(false, call("signOut").value)
        assertEquals(true, call("signOut").value)
        // Signed out: a new login is interactive again, not refused.
        token(call("login", "li@example.com"))
    }

    @Test
    fun accountRemovedOutsideTheAppShowsAToast() {
        token(call("login", "li@example.com"))
        // After the account is removed outside the app, the next start shows the "Signed Out."
        // toast.
        PublicClientApplication.removeAccountOutsideApp(RuntimeEnvironment.getApplication())
        activity = startApp()
        assertEquals("Signed Out.", ShadowToast.getTextOfLatestToast())
    }
}
