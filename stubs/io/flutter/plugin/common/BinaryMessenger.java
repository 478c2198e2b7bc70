/* Stand-in for Flutter's BinaryMessenger: the handler set on each channel name. */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    MethodChannel.MethodCallHandler getMethodCallHandler(String channel);
}
