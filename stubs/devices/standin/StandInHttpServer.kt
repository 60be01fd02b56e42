// Stand-in server: an HTTP server on 127.0.0.1 (the JDK's) for the SDK's downloads and uploads. GET serves the files
// put in `files` by path (404 for others); POST keeps the request body in `posts` and answers "ok".
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

class StandInHttpServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val files = ConcurrentHashMap<String, ByteArray>()
    val posts = LinkedBlockingQueue<Pair<String, ByteArray>>()

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (exchange.requestMethod == "POST") {
                posts.add(path to exchange.requestBody.readBytes())
                "ok".toByteArray()
            } else files[path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
