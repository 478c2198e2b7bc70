/*
 * Bridges a Flutter method channel to LocationHelper. Engine attachment opens the channel and
 * builds the helper on the application context. Each incoming call is routed by name to the helper
 * method of the same name, passing on the call's Result. Activity attachment hands the activity
 * binding to the helper. Calls can be handled only after onAttachedToEngine, since both lateinit
 * fields are set there.
 */
package com.example.location

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** LocationPlugin */
class LocationPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var locationHelper: LocationHelper

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ricaplus/location")
        channel.setMethodCallHandler(this)
        locationHelper = LocationHelper(flutterPluginBinding.applicationContext)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Arguments are read as a string-keyed map, or null for a call without any.
        // accuracyThreshold and timeoutMs are parsed from their toString, so an Int, a Double or a
        // numeric string all parse.
        val arguments = call.arguments as Map<String, Any?>?
        when (call.method) {
            "isLocationServiceEnabled" -> locationHelper.isLocationServiceEnabled(result)
            "isPreciseLocationEnabled" -> locationHelper.isPreciseLocationEnabled(result)
            "checkPermission" -> locationHelper.checkPermission(result)
            "requestPermission" -> locationHelper.requestPermission(result)
            "getLocation" -> locationHelper.getLocation(result)
            "getLocationContinuous" -> locationHelper.getLocationContinuous(
                result,
                arguments?.get("accuracyThreshold").toString().toDouble(),
                arguments?.get("timeoutMs").toString().toLong()
            )
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Clearing the handler stops the engine from delivering further calls to this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        locationHelper.setBinding(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }
}
