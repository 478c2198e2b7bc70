/*
 * Tests that taskRunnerDoTask2 yields a working connection both with a null proxy and with an HTTP
 * proxy. It uses loopback HttpServers started inside the test and stopped afterwards. serve wraps
 * a handler that maps the request URI to a response body.
 */
package com.dralera.background_downloader

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class TaskRunnerDoTask2Test {
    private val servers = mutableListOf<HttpServer>()

    private fun serve(handler: (String) -> ByteArray): HttpServer {
        // Port 0 lets the system pick a free port, read back through address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = handler(exchange.requestURI.toString())
            // The exact body length is declared, so the client reads a fixed-length response.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        servers.add(server)
        return server
    }

    @After
    fun stop() = servers.forEach { it.stop(0) }

    private fun read(connection: java.net.URLConnection) =
        connection.getInputStream().use { String(it.readBytes()) }

    @Test
    fun connectsDirectlyWithoutProxyAndThroughAGivenProxy() = runBlocking {
        val origin = serve { "hello".toByteArray() }
        val url = URL("http://127.0.0.1:${origin.address.port}/file")

        val direct = taskRunnerDoTask2(url, null)
        // Passed through Firebase Performance's instrumentation.
        assertTrue(direct.javaClass.name.startsWith("com.google.firebase.perf."))
        assertEquals("hello", read(direct))

        // A small forwarding proxy: it receives the absolute URL and fetches it itself.
        val proxied = AtomicInteger()
        val proxy = serve { target ->
            proxied.incrementAndGet()
            // NO_PROXY makes the forwarding request go straight to the origin rather than through
            // any default proxy.
            URL(target).openConnection(Proxy.NO_PROXY).getInputStream().use { it.readBytes() }
        }
        val throughProxy = taskRunnerDoTask2(
            url, Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxy.address.port))
        )
        assertEquals("hello", read(throughProxy))
        // Only the second connection can count here, because the proxy server did not exist when
        // the direct one was read.
        assertEquals(1, proxied.get())
    }
}
