/*
 * A Flutter plugin that receives calls on one method channel and hands each call to a
 * ContactHelper. The channel and the helper are created in onAttachedToEngine, so onMethodCall and
 * onAttachedToActivity depend on that having run first. The activity binding is later passed to
 * the helper through setBinding. Detaching from the engine removes the handler, after which calls
 * no longer reach this object.
 */
package com.example.contact_pro

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** ContactProPlugin */
class ContactProPlugin : Activity(), FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var contactHelper: ContactHelper;

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "com.ricaplus/contact_pro");
        channel.setMethodCallHandler(this);
        contactHelper = ContactHelper(flutterPluginBinding.applicationContext)
    }

    /**
     * Method names are matched exactly, and any unknown name is answered with notImplemented. For
     * the two permission calls, the "type" argument is turned into a string and parsed as an Int.
     * A missing argument therefore becomes "null", and parseInt throws NumberFormatException.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        var arguments = call.arguments as HashMap<String, Any?>?
        when (call.method) {
            "checkPermission" -> {
                contactHelper.checkPermission(
                    result,
                    Integer.parseInt(arguments?.get("type").toString())
                )
            }

            "requestPermission" -> {
                contactHelper.requestPermission(
                    result,
                    Integer.parseInt(arguments?.get("type").toString())
                )
            }

            "openAppSettings" -> {
                contactHelper.openAppSettings(result)
            }

            "getContact" -> {
                contactHelper.getContact(result)
            }

            "addContact" -> {
                // The whole argument map is passed on, cast to a map of nullable strings.
                contactHelper.addContact(result, arguments as Map<String, String?>)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null);
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        contactHelper.setBinding(binding)
    }


    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

}
