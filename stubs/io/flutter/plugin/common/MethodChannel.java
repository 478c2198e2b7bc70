/*
 * Stand-in for Flutter's MethodChannel. In the Dart side's place, invokeMethod delivers the call to
 * the handler set on this channel name; an exception thrown by the handler becomes an error reply,
 * as Flutter's channel does.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler = messenger.getMethodCallHandler(name);
        if (handler == null) {
            callback.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), callback);
        } catch (RuntimeException e) {
            callback.error("error", e.getMessage(), null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
