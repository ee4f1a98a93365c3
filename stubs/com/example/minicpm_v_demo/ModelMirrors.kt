// STAND-IN for the model mirrors that the download code names (its two hosts and direct
// links), which this machine cannot reach: a local HTTP file server that serves
// root/HOST/PATH with Range support, and a URL handler that sends every https://HOST/PATH to
// it. Installed only by tests and runs, once per JVM; the app's code is not changed for it.
package com.example.minicpm_v_demo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.Executors

object ModelMirrors {
    @Volatile lateinit var root: File
    private var port = 0

    @Synchronized
    fun install(root: File) {
        this.root = root
        if (port != 0) return
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        port = server.address.port
        // Sends https to a plain HTTP loopback server, with no TLS, unlike the real mirrors.
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") HttpsToLocal else null }
    }

    private object HttpsToLocal : URLStreamHandler() {
        override fun openConnection(url: URL) =
            URL("http", InetAddress.getLoopbackAddress().hostAddress, port, "/${url.host}${url.file}").openConnection()
    }

    private fun serve(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path)
        if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
        val size = file.length()
        val from = exchange.requestHeaders.getFirst("Range")
            ?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLong() }
        if (from != null && from >= size) {
            exchange.responseHeaders.add("Content-Range", "bytes */$size")
            return exchange.sendResponseHeaders(416, -1)
        }
        if (from != null) {
            exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
            exchange.sendResponseHeaders(206, size - from)
        } else {
            exchange.sendResponseHeaders(200, size)
        }
        RandomAccessFile(file, "r").use { input ->
            input.seek(from ?: 0L)
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                exchange.responseBody.write(buffer, 0, n)
            }
        }
    }
}
