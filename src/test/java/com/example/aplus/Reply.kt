package com.example.aplus

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records what a channel call answered, in the Dart side's place. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var answers = 0

    override fun success(result: Any?) {
        value = result
        answers++
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        answers++
    }

    override fun notImplemented() {
        errorCode = "notImplemented"
        answers++
    }

    override fun toString() = if (errorCode != null) "error $errorCode" else "success $value"
}

/** Makes one call on a channel of the started activity's engine, as the Dart side would. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    MethodChannel(flutterEngine.dartExecutor, channel).invokeMethod(method, arguments, reply)
    return reply
}

/**
 * Closes the permission screen that the last request opened, as the system would: with these
 * results, or interrupted (empty arrays) when grants is null. Answering it this way also ends the
 * request, so the next one is not refused.
 */
fun MainActivity.answerPermissionRequest(grants: IntArray?) {
    val request = shadowOf(this).lastRequestedPermission
    val screen = shadowOf(this).nextStartedActivityForResult.intent
    shadowOf(this).receiveResult(screen, Activity.RESULT_OK, grants?.let {
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", it)
    })
}

/**
 * Starts the app as the system would: the manifest's content providers first, then MainActivity.
 * Binding to Firebase's session service reaches the real service, as it would on a device.
 */
@Suppress("UNCHECKED_CAST")
fun startMainActivity(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val sessions = ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService")
    val service = Robolectric.buildService(Class.forName(sessions.className) as Class<Service>).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(sessions, service.onBind(Intent().setComponent(sessions)))
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
