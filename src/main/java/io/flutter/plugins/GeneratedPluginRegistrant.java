/*
 * Adds one new instance of each of four plugins to the engine's plugin registry. Flutter then
 * attaches each one, which for the two shown here opens its method channel.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers every plugin of this app with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.example.contact_pro.ContactProPlugin());
        flutterEngine.getPlugins().add(new com.login.authentication.AuthenticationPlugin());
        flutterEngine.getPlugins().add(new com.example.location.LocationPlugin());
        flutterEngine.getPlugins().add(new com.example.rc_file_picker.RcFilePickerPlugin());
    }
}
