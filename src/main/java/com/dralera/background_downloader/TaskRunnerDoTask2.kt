/*
 * Opens a connection to the URL, directly when proxy is null or through the given proxy otherwise,
 * and wraps it with Firebase Performance network instrumentation.
 */
package com.dralera.background_downloader

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.net.Proxy
import java.net.URL
import java.net.URLConnection

suspend fun taskRunnerDoTask2(url:URL, proxy: Proxy?):URLConnection {
    val urlConnection = if (proxy == null) {
        FirebasePerfUrlConnection.instrument(url.openConnection(Proxy.NO_PROXY))
    } else {
        FirebasePerfUrlConnection.instrument(url.openConnection(proxy))
    }
    return urlConnection as URLConnection
}
