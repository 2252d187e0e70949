/*
 * Checks MyRequest's get and post against a local HTTP server that echoes back the method and
 * body. The body comes back on 200, while a 404 or a refused connection gives null from get and
 * "-1" from post.
 */
package com.dravovel.yfwelllid

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetSocketAddress

class MyRequestTest {
    /** Answers /ok with 200 and the request's method and body, anything else with 404. It runs outside
     *  Robolectric, so it keeps off Kotlin's use {}, which would load android.os.Build from the class path. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = (exchange.requestMethod + ":" + exchange.requestBody.readBytes().decodeToString()).toByteArray()
            // The length is sent up front, so the body is not chunked.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/ok") 200 else 404, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun getGivesTheBodyOn200AndNullOtherwise() {
        assertEquals("GET:", MyRequest().get("$base/ok"))
        assertNull(MyRequest().get("$base/missing"))
        // Nothing is expected to listen on port 1, so this exercises a failed connection.
        assertNull(MyRequest().get("http://127.0.0.1:1/ok"))
    }

    @Test
    fun postGivesTheBodyOn200AndMinusOneOtherwise() {
        assertEquals("POST:a=1", MyRequest().post("$base/ok", "a=1"))
        assertEquals("-1", MyRequest().post("$base/missing", "a=1"))
        assertEquals("-1", MyRequest().post("http://127.0.0.1:1/ok", "a=1"))
    }
}
