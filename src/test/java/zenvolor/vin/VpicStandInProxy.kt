package zenvolor.vin

import javax.net.ssl.HttpsURLConnection
import org.junit.rules.ExternalResource
import standin.VpicServiceStandIn

/**
 * NhtsaVpicClient fixes https://vpic.nhtsa.dot.gov: the JVM's HTTPS proxy setting sends it to the
 * vPIC stand-in, whose certificate the test trusts, for the test's length.
 */
class VpicStandInProxy : ExternalResource() {
    private lateinit var standIn: VpicServiceStandIn
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    override fun before() {
        standIn = VpicServiceStandIn()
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
