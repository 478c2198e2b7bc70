/*
 * Declares an empty public class that holds no fields, methods or behaviour.
 */
package com.growingio.sdk.annotation.compiler;

public class GioIndexer_GIOLibraryModule_com_growingio_android_flutter_FlutterLibraryGioModule {
}
