// A stand-in server for an https origin that the app fixes (https://<host>), on 127.0.0.1 only. The app can't be
// pointed elsewhere, so the stand-in is reached as the JVM's HTTPS proxy (https.proxyHost/https.proxyPort =
// 127.0.0.1/port): it accepts the CONNECT tunnel to <host>:443, ends TLS itself with its own certificate for <host>
// (made by the JDK's keytool) and answers one request per connection. clientSocketFactory() trusts that
// certificate only.
package standin

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

abstract class HttpsOriginStandIn(private val host: String) : AutoCloseable {
    /** One answer: status line text ("200 OK"), content type and body. */
    class Answer(val status: String, val contentType: String, val body: ByteArray)

    /** Answers the request for [target] (path and query). */
    protected abstract fun answer(target: String): Answer

    private val keyStore: KeyStore
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool { Thread(it, "$host-standin").apply { isDaemon = true } }
    val port: Int get() = server.localPort

    init {
        val file = File.createTempFile("$host-standin", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=$host", "-ext", "SAN=dns:$host", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        pool.execute {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                pool.execute { runCatching { socket.use(::tunnel) } }
            }
        }
    }

    /** Socket factory for HTTPS clients that trusts the stand-in's certificate. */
    fun clientSocketFactory(): SSLSocketFactory {
        val trust = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS))
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        return SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }.socketFactory
    }

    private fun tunnel(socket: Socket) {
        val connect = readHead(socket.getInputStream())
        if (!connect.first().startsWith("CONNECT $host:443 ")) return
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, PASSWORD.toCharArray())
        }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        (tls.socketFactory.createSocket(socket, "127.0.0.1", socket.port, false) as SSLSocket).use { secure ->
            secure.useClientMode = false
            val target = readHead(secure.inputStream).first().split(" ")[1]
            val answer = answer(target)
            secure.outputStream.apply {
                write(
                    ("HTTP/1.1 ${answer.status}\r\nContent-Type: ${answer.contentType}\r\n" +
                        "Content-Length: ${answer.body.size}\r\nConnection: close\r\n\r\n").toByteArray()
                )
                write(answer.body)
                flush()
            }
        }
    }

    /** Reads a request head up to its blank line, byte by byte so nothing after it is consumed. */
    private fun readHead(input: InputStream): List<String> {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) break
            head.append(b.toChar())
        }
        return head.split("\r\n").filter { it.isNotEmpty() }.ifEmpty { listOf("") }
    }

    override fun close() {
        server.close()
        pool.shutdownNow()
    }

    private companion object {
        const val ALIAS = "origin"
        const val PASSWORD = "origin-standin"
    }
}
