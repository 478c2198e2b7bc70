package com.example.aplus

import io.flutter.plugin.common.MethodChannel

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
