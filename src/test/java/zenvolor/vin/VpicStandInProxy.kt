package zenvolor.vin

import javax.net.ssl.HttpsURLConnection
import org.junit.rules.ExternalResource
import standin.HttpsOriginStandIn
import standin.VpicServiceStandIn

/**
 * The app fixes the stand-in's https origin: the JVM's HTTPS proxy setting sends it to the stand-in
 * [make] starts, whose certificate the run trusts, for the test's length.
 */
open class HttpsStandInProxy(private val make: () -> HttpsOriginStandIn) : ExternalResource() {
    private lateinit var standIn: HttpsOriginStandIn
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    override fun before() {
        standIn = make()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", standIn.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.clientSocketFactory())
    }

    override fun after() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
        standIn.close()
    }
}

/** NhtsaVpicClient fixes https://vpic.nhtsa.dot.gov: reached as the vPIC stand-in. */
class VpicStandInProxy : HttpsStandInProxy(::VpicServiceStandIn)
