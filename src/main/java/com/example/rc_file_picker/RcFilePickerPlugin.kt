/*
 * Routes calls on the file picker channel to one shared FilePickerHandle. Each call first gives
 * the handle the current activity binding, the activity and the call's Result. It then invokes the
 * handle method named by the call, with arguments taken from the argument map. Activity attachment
 * registers the handle for activity results and permission results, which is how outcomes of
 * screens started from this activity can reach it.
 */
package com.example.rc_file_picker

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** RcFilePickerPlugin */
class RcFilePickerPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private val filePickerHandle = FilePickerHandle()
    /**
     * onMethodCall requires an attached activity: the !! there throws while this is null.
     */
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ricaplus/rc_file_picker")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        val arguments = call.arguments as Map<String, Any?>?
        val binding = activityBinding!!
        // This runs before dispatch, so the handle holds the Result of the call being handled.
        filePickerHandle.setMethodChannel(binding, result, binding.activity)
        // Integers are parsed from their toString, so a boxed number or a numeric string works.
        // forUpload and isScale count only when exactly true, with absent meaning false. Strings
        // missing from the map arrive as null.
        when (call.method) {
            "chooseFromGallery" -> filePickerHandle.chooseFromGallery(
                Integer.parseInt(arguments?.get("selectMax").toString()),
                arguments?.get("chooserType") as String?,
                arguments?.get("forUpload") == true
            )
            "takeImageWithCamera" -> filePickerHandle.takeImageWithCamera(
                Integer.parseInt(arguments?.get("cameraDevice").toString()),
                Integer.parseInt(arguments?.get("targetImageSize").toString()),
                arguments?.get("isScale") == true
            )
            "chooseFromDocument" -> filePickerHandle.chooseFromDocument(
                arguments?.get("chooserType") as String?,
                arguments?.get("mimeType") as String?,
                arguments?.get("forUpload") == true
            )
            "resolveToLocalPath" -> filePickerHandle.resolveToLocalPath(
                arguments?.get("contentUriString") as String?,
                arguments?.get("chooserType") as String?,
                arguments?.get("destDir") as String?
            )
            "saveFile" -> filePickerHandle.saveFile(
                arguments?.get("filePath") as String?,
                arguments?.get("mediaType") as String?,
                arguments?.get("pathState") as String?
            )
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // Both listeners are the same handle, so it sees the results of activities and permission
        // requests started from this activity.
        binding.addActivityResultListener(filePickerHandle)
        binding.addRequestPermissionsResultListener(filePickerHandle)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }
}
