/*
 * Drives the location method channel of a started MainActivity under Robolectric, using the shadow
 * LocationManager for provider state and simulated fixes and the shadow application for granted
 * permissions. Calls return a Reply whose answer count, value and error code the tests check.
 * Fixes and timers only reach the code when the main looper runs, so fix and advance stand in for
 * the passage of time. The tests cover service and permission queries, the one-shot getLocation
 * with its 10 s timeout and 3 s wait for network fixes, the permission dialog, and
 * getLocationContinuous with an accuracy threshold and its own timeout.
 */
package com.example.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.SystemClock
import com.example.aplus.MainActivity
import com.example.aplus.Reply
import com.example.aplus.call
import com.example.aplus.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationChannelTest {
    private lateinit var activity: MainActivity
    /**
     * Getters rather than stored values, so every use reads the current application and the shadow
     * of its LocationManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun start() {
        activity = startMainActivity()
        // Both providers start enabled, so the service counts as on unless a test turns it off.
        locationManager.setProviderEnabled(GPS_PROVIDER, true)
        locationManager.setProviderEnabled(NETWORK_PROVIDER, true)
    }

    private fun call(method: String, arguments: Any? = null) =
        activity.call("com.ricaplus/location", method, arguments)

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Runs main-looper tasks that fall due within millis of fake time; timeouts and fix deliveries
     * happen only here.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun fix(provider: String, accuracy: Float, latitude: Double = 25.0) {
        locationManager.simulateLocation(Location(provider).also {
            it.latitude = latitude
            it.longitude = 121.5
            it.accuracy = accuracy
            // Wall-clock and elapsed-realtime stamps of now give the simulated fix a current
            // timestamp; advance(0) then runs what its delivery posted.
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        advance(0)
    }

    private fun located(reply: Reply, provider: String, accuracy: Float, latitude: Double = 25.0) {
        // Exactly one answer is expected, so a second answer from a later fix or timer would fail
        // here.
        assertEquals(1, reply.answers)
        assertEquals(
            mapOf("latitude" to latitude, "longitude" to 121.5, "accuracy" to accuracy, "provider" to provider, "address" to ""),
            reply.value
        )
    }

    /** Answers the location permission dialog that the last call opened. */
    private fun answerPermissionDialog(vararg grants: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // getLocation and requestPermission ask for fine and then coarse in one request.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // Only the activity's callback is fed here; calling it does not change the shadow
        // application's granted set, so tests that answer granted call grant first.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants)
        advance(0)
    }

    @Test
    fun serviceAndPermissionStates() {
        // The service counts as enabled while either provider is on: GPS off still gives true, and
        // only network off as well gives false.
        assertEquals(true, call("isLocationServiceEnabled").value)
        locationManager.setProviderEnabled(GPS_PROVIDER, false)
        assertEquals(true, call("isLocationServiceEnabled").value)
        locationManager.setProviderEnabled(NETWORK_PROVIDER, false)
        assertEquals(false, call("isLocationServiceEnabled").value)

        // Traced values: with neither permission checkPermission gives 1, with coarse only 5, with
        // fine as well 0; precise is true only once fine is granted.
        assertEquals(false, call("isPreciseLocationEnabled").value)
        assertEquals(1, call("checkPermission").value)
        grant(ACCESS_COARSE_LOCATION)
        assertEquals(false, call("isPreciseLocationEnabled").value)
        assertEquals(5, call("checkPermission").value)
        grant(ACCESS_FINE_LOCATION)
        assertEquals(true, call("isPreciseLocationEnabled").value)
        assertEquals(0, call("checkPermission").value)
    }

    @Test
    fun requestPermissionAnswersTheGrantedLevel() {
        val reply = call("requestPermission")
        // Granted before the dialog is answered, so the level read afterwards is coarse only and
        // matches the 5 that checkPermission gives for it.
        grant(ACCESS_COARSE_LOCATION)
        answerPermissionDialog(PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals(5, reply.value)
    }

    @Test
    fun getLocationAnswersTheFirstGpsFixWithFineLocation() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val reply = call("getLocation")
        fix(GPS_PROVIDER, 8f)
        located(reply, GPS_PROVIDER, 8f)
        // A later, more accurate GPS fix and the full 10 s timeout both pass without a second
        // answer: with fine granted, the first GPS fix ends the request.
        fix(GPS_PROVIDER, 3f, latitude = 26.0)
        advance(10_000)
        assertEquals(1, reply.answers)
    }

    @Test
    fun getLocationAnswersTheFirstNetworkFixWithCoarseOnly() {
        grant(ACCESS_COARSE_LOCATION)
        val reply = call("getLocation")
        // With coarse only, the first network fix is answered at once, with no waiting for a
        // better one.
        fix(NETWORK_PROVIDER, 40f)
        located(reply, NETWORK_PROVIDER, 40f)
    }

    @Test
    fun getLocationFallsBackToTheBestNetworkFixAfterTheWait() {
        grant(ACCESS_FINE_LOCATION)
        val reply = call("getLocation")
        // With fine granted, network fixes are held: 40 m at 0 s, 25 m at 2 s, still no answer,
        // then at 3 s the best of them (25 m, latitude 25.1) is answered.
        fix(NETWORK_PROVIDER, 40f)
        advance(2_000)
        fix(NETWORK_PROVIDER, 25f, latitude = 25.1)
        assertEquals(0, reply.answers)
        advance(1_000)
        located(reply, NETWORK_PROVIDER, 25f, latitude = 25.1)
    }

    @Test
    fun getLocationErrorsWhenDisabledOrTimedOut() {
        grant(ACCESS_FINE_LOCATION)
        locationManager.setLocationEnabled(false)
        // With location off, the error comes straight back, before any looper time passes.
        assertEquals("ServiceDisabled", call("getLocation").errorCode)
        locationManager.setLocationEnabled(true)
        val reply = call("getLocation")
        // Traced timeout: 9 999 ms leaves the reply open and the next millisecond answers
        // LocationTimeout, so with no fix the wait is 10 000 ms.
        advance(9_999)
        assertEquals(0, reply.answers)
        advance(1)
        assertEquals("LocationTimeout", reply.errorCode)
    }

    @Test
    fun getLocationCalledAgainEndsTheRunningRequestFirst() {
        grant(ACCESS_FINE_LOCATION)
        val first = call("getLocation")
        advance(5_000)
        val second = call("getLocation")
        // The first request, 5 s in, is answered LocationTimeout as soon as the second starts,
        // with no looper time passing.
        assertEquals("LocationTimeout", first.errorCode)
        // Past the first request's timeout, which must not end the second one.
        advance(5_000)
        assertEquals(0, second.answers)
        fix(GPS_PROVIDER, 8f)
        located(second, GPS_PROVIDER, 8f)
    }

    @Test
    fun getLocationAsksForPermissionFirst() {
        // With nothing granted, the call opens the dialog first; only after the granted answer
        // does the following fix answer the reply.
        val granted = call("getLocation")
        grant(ACCESS_FINE_LOCATION)
        answerPermissionDialog(PERMISSION_GRANTED, PERMISSION_GRANTED)
        fix(GPS_PROVIDER, 5f)
        located(granted, GPS_PROVIDER, 5f)

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        val denied = call("getLocation")
        // The rationale flag is set after the call but before the answer, so it is read when the
        // answer arrives; true gives LocationDenied.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        answerPermissionDialog(PERMISSION_DENIED, PERMISSION_DENIED)
        assertEquals("LocationDenied", denied.errorCode)

        val permanently = call("getLocation")
        // The same denial with the flag false gives LocationDeniedPermanently instead.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false)
        answerPermissionDialog(PERMISSION_DENIED, PERMISSION_DENIED)
        assertEquals("LocationDeniedPermanently", permanently.errorCode)
    }

    @Test
    fun getLocationWithNoActivityAnswersNoActivity() {
        val reply = Reply()
        // Built with the application rather than an activity and with nothing granted; the reply
        // is the NoActivity error.
        LocationHelper(app).getLocation(reply)
        assertEquals("NoActivity", reply.errorCode)
    }

    /**
     * Every continuous session here uses a 50 m threshold and a 5 000 ms timeout.
     */
    private fun continuous() = call("getLocationContinuous", hashMapOf("accuracyThreshold" to 50.0, "timeoutMs" to 5000))

    @Test
    fun getLocationContinuousAnswersTheFirstGpsFixWithinTheThreshold() {
        grant(ACCESS_FINE_LOCATION)
        val reply = continuous()
        // Only a GPS fix within 50 m answers early: GPS at 80 m misses the threshold and network
        // at 30 m is not GPS, so neither answers, while GPS at 20 m does.
        fix(GPS_PROVIDER, 80f)
        fix(NETWORK_PROVIDER, 30f, latitude = 25.2)
        assertEquals(0, reply.answers)
        advance(1_000)
        fix(GPS_PROVIDER, 20f, latitude = 25.1)
        located(reply, GPS_PROVIDER, 20f, latitude = 25.1)
    }

    @Test
    fun getLocationContinuousTimesOutWithTheBestFixOrAnError() {
        grant(ACCESS_FINE_LOCATION)
        val best = continuous()
        fix(GPS_PROVIDER, 80f)
        fix(NETWORK_PROVIDER, 60f, latitude = 25.2)
        // At the timeout the best fix of any provider is answered: network at 60 m beats GPS at 80
        // m although both miss the threshold.
        advance(5_000)
        located(best, NETWORK_PROVIDER, 60f, latitude = 25.2)

        val none = continuous()
        advance(5_000)
        assertEquals("LocationTimeout", none.errorCode)
    }

    @Test
    fun getLocationContinuousCalledAgainEndsTheRunningSessionFirst() {
        grant(ACCESS_FINE_LOCATION)
        val first = continuous()
        fix(GPS_PROVIDER, 80f)
        advance(2_000)
        val second = continuous()
        // The first session is answered with its best fix (GPS, 80 m), checked only after the
        // looper has run once.
        advance(0)
        located(first, GPS_PROVIDER, 80f)
        // Past the first session's timeout, which must not end the second one.
        advance(4_000)
        assertEquals(0, second.answers)
        fix(GPS_PROVIDER, 20f, latitude = 25.1)
        located(second, GPS_PROVIDER, 20f, latitude = 25.1)
    }

    @Test
    fun getLocationContinuousNeedsServiceAndPermission() {
        assertEquals("PermissionDenied", continuous().errorCode)
        locationManager.setLocationEnabled(false)
        // With the service off and still nothing granted the error is ServiceDisabled, so the
        // service is checked before permission; neither case opens a permission dialog.
        assertEquals("ServiceDisabled", continuous().errorCode)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
