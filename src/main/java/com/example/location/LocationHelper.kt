/*
 * Answers Flutter method-channel calls about device location: whether services and permissions are
 * on, permission dialogs, a one-shot fix, and a separate session that waits for a fix within an
 * accuracy threshold. A one-shot request registers GPS and network listeners on the main looper
 * under a 10-second timeout. The first GPS fix wins, while network fixes are held for a short wait
 * in case GPS arrives. The session path keeps its own result, flag, listeners and timeout, apart
 * from the one-shot state. Replies are posted through one main-thread handler, and atomic flags
 * let each request report at most one fix. Permission dialogs come back through
 * onRequestPermissionsResult, which tells the two request codes apart and either restarts the fix
 * or answers with a code.
 */
package com.example.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.atomic.AtomicBoolean

/**
 * setBinding must run before requestPermission or getLocation can show a dialog; without it those
 * calls answer NoActivity.
 */
class LocationHelper(private val context: Context) : PluginRegistry.RequestPermissionsResultListener {
    /**
     * These request codes tell the two dialogs apart in onRequestPermissionsResult: this one
     * restarts getLocation after the answer, while the next one reports a permission code to
     * requestPermission's caller.
     */
    private val locationRequestCode = 10088
    private val permissionRequestCode = 10089
    /**
     * Looked up only on first use, so creating the helper does not touch the system service.
     */
    private val locationManager by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    private var activity: Activity? = null
    /**
     * Pending reply for getLocation and requestPermission alike; each of those calls overwrites
     * it, so callbacks answer whichever call stored it last.
     */
    private var flutterResult: MethodChannel.Result? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reset to false by each getLocation. handleLocation flips it with getAndSet so only a
     * request's first fix is sent, and the listeners, the fallback and the timeout check it to
     * ignore late events.
     */
    private val isResultHandled = AtomicBoolean(false)
    // True from the moment a request arms its timeout until its listeners are removed.
    private var locationRunning = false

    /**
     * Most accurate network fix seen while GPS is also requested; it is reported if GPS gives
     * nothing within improvementWaitMs of the first network fix.
     */
    private var candidateNetworkLocation: Location? = null
    private var improvementRunnable: Runnable? = null
    /**
     * Counted from the first network fix, not from each one: with fixes at 2 s and 4 s, the
     * fallback fires at 5 s.
     */
    private val improvementWaitMs = 3000L

    /**
     * Tells networkListener whether to wait for GPS; it is true whenever fine permission was held
     * when the request started.
     */
    private var gpsRequested = false

    // 连续定位相关（单独通道）
    private val isContinuousResultHandled = AtomicBoolean(false)
    private var continuousFlutterResult: MethodChannel.Result? = null
    private var continuousTimeoutRunnable: Runnable? = null
    private var continuousGpsRequested = false
    /**
     * A fix whose accuracy radius in metres is at or below this ends a session; it is reset from
     * the caller's value each session.
     */
    private var continuousAccuracyThreshold: Float =50f
    /**
     * Fix with the smallest accuracy value in the session, returned by the timeout when no fix met
     * the threshold.
     */
    private var bestContinuousLocation: Location? = null

    /**
     * Posted for 10 s by startParallelLocation. If no fix was reported by then, it answers
     * LocationTimeout and removes the listeners, which also drops any pending network fallback.
     */
    private val globalTimeoutRunnable = Runnable {
        if (isResultHandled.get()) return@Runnable
        flutterResult?.error("LocationTimeout", "Location request timed out", null)
        cleanupListeners()
    }

    /**
     * Registers for permission dialog results and keeps the activity the dialogs are shown from.
     */
    fun setBinding(binding: ActivityPluginBinding) {
        binding.addRequestPermissionsResultListener(this)
        this.activity = binding.activity
    }

    /**
     * Checks only the GPS and network providers, unlike the internal check used before fixes, and
     * returns true when either is on.
     */
    fun isLocationServiceEnabled(result: MethodChannel.Result) {
        val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        result.success(enabled)
    }

    /**
     * Reports only the fine permission, so coarse permission alone gives false.
     */
    fun isPreciseLocationEnabled(result: MethodChannel.Result) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        result.success(granted)
    }

    // --- Multi-point continuous location (live, non-cached) ---
    // 逻辑：
    // 1) 同时请求 GPS + NETWORK 的更新
    // 2) GPS 返回的 location.accuracy <= accuracyThreshold（或未请求 GPS 时 NETWORK 满足该条件），就立即回调 Flutter 并停止监听
    // 3) 如果超时还没满足条件，则返回当前队列中精度最高的 location（如果存在），否则返回错误
    // 注意：这是一次性请求（每次调用就是一个“连续定位会话”），不会长期运行
    fun getLocationContinuous(result: MethodChannel.Result, accuracyThreshold: Double, timeoutMs: Long) {
        // A session still running ends now, as its timeout would end it, so it is answered and its
        // timeout cannot reach the new session.
        continuousTimeoutRunnable?.run()
        continuousFlutterResult = result
        isContinuousResultHandled.set(false)
        bestContinuousLocation = null
        // Narrowed to Float to compare with Location.accuracy.
        continuousAccuracyThreshold = accuracyThreshold.toFloat()

        // 服务判断
        if (!isLocationServiceEnabledInternal()) {
            // Answered before any timeout or listener is armed, so there is nothing to clean up.
            result.error("ServiceDisabled", "Location service disabled", null)
            return
        }

        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            result.error("PermissionDenied", "Location permission not granted", null)
            return
        }

        // 启动超时
        continuousTimeoutRunnable = Runnable {
            if (isContinuousResultHandled.get()) return@Runnable
            // 超时但有最佳结果，返回最佳结果
            bestContinuousLocation?.let { handleContinuousLocation(it); return@Runnable }
            // 否则无结果错误
            isContinuousResultHandled.set(true)
            cleanupContinuousListeners()
            result.error("LocationTimeout", "Continuous location request timed out with no result", null)
        }
        // Armed before listeners register, so even if both registrations throw and are ignored,
        // the caller still gets an answer at timeoutMs.
        mainHandler.postDelayed(continuousTimeoutRunnable!!, timeoutMs)

        // Set true before the request call, so network fixes defer to GPS whenever fine permission
        // is held.
        continuousGpsRequested = false
        // 同时请求 GPS、NETWORK（若权限允许）
        if (hasFine) {
            try {
                continuousGpsRequested = true
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L, // 毫秒
                    0.5f,  // 米
                    continuousGpsListener,
                    Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
                // ignore
            }
        }

        // Always true here, because the earlier check returned when neither permission was held.
        if (hasFine || hasCoarse) {
            try {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1500L,
                    0.5f,
                    continuousNetworkListener,
                    Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
                // ignore
            }
        }
    }

    private val continuousGpsListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (isContinuousResultHandled.get()) return
             updateBestContinuousLocation(location)
            // Each GPS fix first competes for best; one within the threshold ends the session at
            // once, e.g. 30 m against 50 m.
            if (location.accuracy <= continuousAccuracyThreshold) {
                handleContinuousLocation(location)
            }
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        override fun onFlushComplete(requestCode: Int) {}
    }

    private val continuousNetworkListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (isContinuousResultHandled.get()) return
            // Network fixes always count toward the timeout's best result, but they end the
            // session early only when GPS was not requested; with GPS requested, a 20 m network
            // fix under a 50 m threshold still waits.
            updateBestContinuousLocation(location)
            // 对于网络定位也接受达到阈值的结果（通常精度较低）
            if (location.accuracy <= continuousAccuracyThreshold && !continuousGpsRequested) {
                // 如果仅有网络（没有 GPS 请求）且网络精度满足阈值，直接使用
                handleContinuousLocation(location)
            }
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        override fun onFlushComplete(requestCode: Int) {}
    }

    /**
     * Keeps the fix with the smaller accuracy radius; on a tie, the earlier fix stays.
     */
    private fun updateBestContinuousLocation(location: Location) {
        bestContinuousLocation = bestContinuousLocation?.let {
            if (location.accuracy < it.accuracy) location else it
        } ?: location
    }

    private fun handleContinuousLocation(location: Location) {
        // getAndSet lets only the first caller among the two listeners and the timeout report;
        // later calls return at once.
        if (isContinuousResultHandled.getAndSet(true)) return
        val locationMap = hashMapOf(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy,
            "provider" to (location.provider ?: ""),
            "address" to ""
        )
        // Listeners and the timeout are removed before the reply is posted, so no further fix or
        // timeout touches this session.
        cleanupContinuousListeners()
        // The session's own result is taken now, so a session started before the post runs
        // cannot receive this reply.
        val result = continuousFlutterResult
        mainHandler.post { result?.success(locationMap) }
    }

    /**
     * Exceptions from removal are swallowed so one failing call does not stop the rest. Clearing
     * the runnable makes the next session's run() call do nothing once this session is done.
     */
    private fun cleanupContinuousListeners() {
        try { locationManager.removeUpdates(continuousGpsListener) } catch (_: Exception) {}
        try { locationManager.removeUpdates(continuousNetworkListener) } catch (_: Exception) {}
        continuousTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        continuousTimeoutRunnable = null
    }

    /**
     * Maps permission state to an integer: 0 with fine permission, 5 with coarse only, 1 with
     * neither.
     */
    fun checkPermission(result: MethodChannel.Result) {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val code = when {
            fine -> 0
            coarse -> 5
            else -> 1
        }
        result.success(code)
    }

    /**
     * Asks for both permissions under permissionRequestCode; the caller is answered later from
     * onRequestPermissionsResult with the checkPermission mapping, not here.
     */
    fun requestPermission(result: MethodChannel.Result) {
        this.flutterResult = result
        val activity = this.activity ?: return result.error("NoActivity", "Activity not attached", null)
        ActivityCompat.requestPermissions(activity, arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ), permissionRequestCode)
    }

    fun getLocation(result: MethodChannel.Result) {
        // A request still running ends now, as its timeout would end it, so it is answered and its
        // timeout cannot reach the new request.
        if (locationRunning) globalTimeoutRunnable.run()
        this.flutterResult = result
        // A fresh request starts unhandled; ensurePermissions may still answer it early with
        // NoActivity or show a dialog instead of starting a fix.
        isResultHandled.set(false)
        // When permission is missing, the fix starts later from onRequestPermissionsResult, which
        // calls getLocation again with this same result.
        if (ensurePermissions()) startParallelLocation()
    }

    private fun ensurePermissions(): Boolean {
        // Without an attached activity no dialog can be shown, so the call is answered with
        // NoActivity and this returns false without asking.
        val activity = this.activity ?: run {
            flutterResult?.error("NoActivity", "Activity not attached", null)
            return false
        }
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough; only when both are missing is a dialog shown, under
        // locationRequestCode.
        if (!fine && !coarse) {
            ActivityCompat.requestPermissions(activity, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), locationRequestCode)
            return false
        }
        return true
    }

    private fun startParallelLocation() {
        // Checked before the timeout is armed, so a disabled service leaves locationRunning false
        // and nothing to clean up.
        if (!isLocationServiceEnabledInternal()) {
            flutterResult?.error("ServiceDisabled", "Location service disabled", null)
            return
        }

        // The timeout and locationRunning are set before listeners register, so a later
        // getLocation can end this request even if no fix ever arrives.
        mainHandler.postDelayed(globalTimeoutRunnable, 10000L)
        locationRunning = true

        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Cleared per request; it stays false when only coarse permission is held, which makes the
        // first network fix final.
        gpsRequested = false
        if (hasFine) {
            try {
                gpsRequested = true
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.5f, gpsListener, Looper.getMainLooper())
            } catch (_: SecurityException) {}
        }

        if (hasFine || hasCoarse) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 0.5f, networkListener, Looper.getMainLooper())
            } catch (_: SecurityException) {}
        }
    }

    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (isResultHandled.get()) return
            // Any GPS fix ends the request, whatever its accuracy, and wins over a network fix
            // waiting on the fallback timer.
            handleLocation(location)
            cleanupListeners()
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        override fun onFlushComplete(requestCode: Int) {}
    }

    private val networkListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (isResultHandled.get()) return
            // Without a GPS request, the first network fix is final.
            if (!gpsRequested) {
                handleLocation(location)
                cleanupListeners()
                return
            }
            // Keeps the more accurate of the stored and new fixes; the fallback timer is armed
            // only on the first network fix of the request.
            candidateNetworkLocation = if (candidateNetworkLocation == null || location.accuracy < candidateNetworkLocation!!.accuracy) location else candidateNetworkLocation
            if (improvementRunnable == null) {
                improvementRunnable = Runnable {
                    if (isResultHandled.get()) return@Runnable
                    // The fallback reports the best network fix kept so far and ends the request.
                    candidateNetworkLocation?.let { handleLocation(it) } ?: flutterResult?.error("NoLocation", "Network location lost before fallback", null)
                    cleanupListeners()
                }
                mainHandler.postDelayed(improvementRunnable!!, improvementWaitMs)
            }
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        override fun onFlushComplete(requestCode: Int) {}
    }

    /**
     * Ends a one-shot request: it removes both listeners and both pending runnables and clears the
     * candidate, so the next request starts from empty state. Removal errors are swallowed.
     */
    private fun cleanupListeners() {
        try { locationManager.removeUpdates(gpsListener) } catch (_: Exception) {}
        try { locationManager.removeUpdates(networkListener) } catch (_: Exception) {}
        mainHandler.removeCallbacks(globalTimeoutRunnable)
        locationRunning = false
        improvementRunnable?.let { mainHandler.removeCallbacks(it) }
        improvementRunnable = null
        candidateNetworkLocation = null
    }

    // Falls back to checking the individual providers if isLocationEnabled fails
    private fun isLocationServiceEnabledInternal() = try {
        locationManager.isLocationEnabled
    } catch (_: Exception) {
        // When both checks throw, the service is treated as off.
        try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Exception) { false }
    }

    /**
     * Called from the listeners and the fallback, and it does not remove listeners itself, so each
     * caller follows it with cleanupListeners. The provider is sent as an empty string when it is
     * null.
     */
    private fun handleLocation(location: Location) {
        if (isResultHandled.getAndSet(true)) return
        val locationMap = hashMapOf(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy,
            "provider" to (location.provider ?: ""),
            "address" to ""
        )
        // The request's own result is taken now, so a request made before the post runs cannot
        // receive this reply.
        val result = flutterResult
        mainHandler.post { result?.success(locationMap) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // An empty grant array, as for a cancelled dialog, is left unhandled and no reply is sent.
        if (grantResults.isEmpty()) return false
        when (requestCode) {
            locationRequestCode -> {
                // Reads the current permission state rather than grantResults, so a grant of
                // either permission counts.
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

                if (granted) {
                    val result = this.flutterResult ?: return false
                    // Restarts the fix with the stored result; permission is now held, so
                    // ensurePermissions passes.
                    this.getLocation(result)
                } else {
                    val activity = this.activity ?: return false
                    // If the system would still show a rationale, the denial is sent as
                    // LocationDenied, otherwise as LocationDeniedPermanently. Without an activity,
                    // the method returns false with no reply.
                    val rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    val errorCode = if (rationale) "LocationDenied" else "LocationDeniedPermanently"
                    this.flutterResult?.error(errorCode, "Location permission denied", null)
                }
                return true
            }

            permissionRequestCode -> {
                val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                // Uses the same mapping as checkPermission: 0 for fine, 5 for coarse only, 1 for
                // neither.
                val code = when {
                    fine -> 0
                    coarse -> 5
                    else -> 1
                }
                this.flutterResult?.success(code)
                return true
            }
        }
        // Returning false leaves other request codes to other listeners.
        return false
    }
}
