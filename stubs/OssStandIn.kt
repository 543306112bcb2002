/*
 * Stand-in for Aliyun OSS, which can't be reached here: an HTTPS server on 127.0.0.1:443 that
 * serves the files under root as objects, <root>/<bucket>/<key>, the bucket taken from the Host
 * header. "Range: bytes=N-" gets 206 with Content-Range; as on OSS, a range that starts past the end
 * is ignored and the whole object comes with 200. A missing object gets 404. Signatures are not
 * checked. stubs/hosts points the bucket hosts at it, and its certificate is the key store that
 * -Djavax.net.ssl.trustStore names (stubs/oss.p12).
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class OssStandIn(private val root: File) : AutoCloseable {
    /** Each request as "<bucket>/<key> <Range header>", "-" when it has none. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    private val executor = Executors.newCachedThreadPool()

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.executor = executor
        server.createContext("/") { exchange ->
            exchange.use {
                val bucket = exchange.requestHeaders.getFirst("Host").substringBefore('.')
                val key = exchange.requestURI.path.removePrefix("/")
                val range = exchange.requestHeaders.getFirst("Range")
                requests += "$bucket/$key ${range ?: "-"}"
                val file = File(root, "$bucket/$key")
                val partial = range?.removePrefix("bytes=")?.substringBefore('-')?.toLong()?.takeIf { it < file.length() }
                val start = partial ?: 0L
                if (!file.isFile) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    if (partial != null) {
                        exchange.responseHeaders.add("Content-Range", "bytes $start-${file.length() - 1}/${file.length()}")
                    }
                    val length = file.length() - start
                    exchange.sendResponseHeaders(if (partial != null) 206 else 200, if (length == 0L) -1 else length)
                    file.inputStream().use { it.skip(start); it.copyTo(exchange.responseBody) }
                }
            }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}
