/*
 * Hosts the Flutter UI in a fragment activity and makes the status bar transparent once the window
 * is created.
 */
package com.example.aplus

import android.graphics.Color
import android.os.Bundle

import io.flutter.embedding.android.FlutterFragmentActivity

//完全透明化
class MainActivity: FlutterFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
    }
}
