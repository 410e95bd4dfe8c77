// Stand-in for the NHTSA vPIC web service (https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValuesExtended/<VIN>
// ?format=json[&modelyear=<year>]) on 127.0.0.1 only. The app's NhtsaVpicClient fixes that https origin, so the
// stand-in is reached as the JVM's HTTPS proxy (https.proxyHost/https.proxyPort = 127.0.0.1/port): it accepts the
// CONNECT tunnel, ends TLS itself with its own certificate for vpic.nhtsa.dot.gov (made by the JDK's keytool), and
// answers from its own small table: make and plant by WMI, model and series by the VIN's characters 4-7, model year
// from the modelyear parameter or the year code. clientSocketFactory() trusts that certificate only.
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
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class VpicServiceStandIn : AutoCloseable {
    private class Maker(val make: String, val manufacturer: String, val plantCountry: String)
    private class Line(val model: String, val series: String, val trim: String, val bodyClass: String, val fuel: String)

    private val makers = mapOf(
        "1FT" to Maker("FORD", "FORD MOTOR COMPANY, USA", "UNITED STATES (USA)"),
        "1G1" to Maker("CHEVROLET", "GENERAL MOTORS LLC", "UNITED STATES (USA)"),
        "5YJ" to Maker("TESLA", "TESLA, INC.", "UNITED STATES (USA)"),
    )
    private val lines = mapOf(
        "1FTEW1" to Line("F-150", "SuperCrew", "XLT", "Pickup", "Gasoline"),
        "1G1ZD5" to Line("Malibu", "1LT", "LT", "Sedan/Saloon", "Gasoline"),
        "5YJ3E1" to Line("Model 3", "Long Range", "AWD", "Sedan/Saloon", "Electric"),
    )
    // Year codes of the 2010-2024 cycle.
    private val yearCodes = "ABCDEFGHJKLMNPR".withIndex().associate { (i, c) -> c to 2010 + i }

    private val keyStore: KeyStore
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool { Thread(it, "vpic-standin").apply { isDaemon = true } }
    val port: Int get() = server.localPort

    init {
        val file = File.createTempFile("vpic-standin", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "vpic", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=vpic.nhtsa.dot.gov", "-ext", "SAN=dns:vpic.nhtsa.dot.gov", "-validity", "2",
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
            setCertificateEntry("vpic", keyStore.getCertificate("vpic"))
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        return SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }.socketFactory
    }

    private fun tunnel(socket: Socket) {
        val connect = readHead(socket.getInputStream())
        if (!connect.first().startsWith("CONNECT vpic.nhtsa.dot.gov:443 ")) return
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, PASSWORD.toCharArray())
        }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        (tls.socketFactory.createSocket(socket, "127.0.0.1", socket.port, false) as SSLSocket).use { secure ->
            secure.useClientMode = false
            val target = readHead(secure.inputStream).first().split(" ")[1]
            val (status, body) = answer(target)
            val bytes = body.toByteArray()
            secure.outputStream.apply {
                write(
                    ("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
                        "Connection: close\r\n\r\n").toByteArray()
                )
                write(bytes)
                flush()
            }
        }
    }

    private fun answer(target: String): Pair<String, String> {
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val vin = path.removePrefix("/api/vehicles/DecodeVinValuesExtended/")
        if (vin == path || query["format"] != "json") return "404 Not Found" to "{}"
        val maker = makers[vin.take(3)]
        val line = lines[vin.take(6)]
        val year = query["modelyear"]?.toIntOrNull() ?: yearCodes[vin.getOrNull(9)]
        val row = buildJsonObject {
            put("VIN", vin)
            put("ErrorCode", if (maker == null) "7" else "0")
            put("ErrorText", if (maker == null) "7 - Manufacturer is not registered with NHTSA" else "0 - VIN decoded clean")
            put("ModelYear", if (maker == null) "" else year?.toString().orEmpty())
            put("Make", maker?.make.orEmpty())
            put("Manufacturer", maker?.manufacturer.orEmpty())
            put("PlantCountry", maker?.plantCountry.orEmpty())
            put("Model", line?.model.orEmpty())
            put("Series", line?.series.orEmpty())
            put("Trim", line?.trim.orEmpty())
            put("BodyClass", line?.bodyClass.orEmpty())
            put("FuelTypePrimary", line?.fuel.orEmpty())
        }
        val envelope = buildJsonObject {
            put("Count", 1)
            put("Message", JsonPrimitive("Results returned successfully"))
            put("SearchCriteria", "VIN:$vin")
            put("Results", buildJsonArray { add(row) })
        }
        return "200 OK" to envelope.toString()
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
        const val PASSWORD = "vpic-standin"
    }
}
