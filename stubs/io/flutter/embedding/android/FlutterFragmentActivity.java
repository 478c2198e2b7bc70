/* Stand-in for the Flutter embedding's FlutterFragmentActivity: hosts the engine as FlutterActivity does. */
package io.flutter.embedding.android;

public class FlutterFragmentActivity extends FlutterActivity {
}
