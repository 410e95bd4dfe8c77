/*
 * Creates an unconnected Socket from a Wi-Fi network chosen for an optional target host, so the
 * socket is tied to that network. createSelection returns the socket together with the chosen
 * Network. It falls back to a plain Socket with a null network when ConnectivityManager or any
 * Wi-Fi network is missing. create keeps only the socket.
 */
package zenvolor.bt

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.Socket

object WifiNetworkSocketFactory {
    fun create(context: Context, host: String? = null): Socket {
        return createSelection(context, host).socket
    }

    fun createSelection(context: Context, host: String? = null): Selection {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return Selection(Socket(), null)
        val network = selectWifiNetwork(manager, host) ?: return Selection(Socket(), null)
        return Selection(network.socketFactory.createSocket(), network)
    }

    // Prefers a Wi-Fi network whose subnet contains the host, then the active one, then any Wi-Fi network.
    private fun selectWifiNetwork(manager: ConnectivityManager, host: String?): Network? {
        // Networks whose capabilities are null count as non-Wi-Fi and are dropped.
        val wifiNetworks = manager.allNetworks.filter { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        if (wifiNetworks.isEmpty()) return null

        if (host != null) {
            wifiNetworks.firstOrNull { network ->
                val lp = manager.getLinkProperties(network) ?: return@firstOrNull false
                lp.linkAddresses.any { la ->
                    val addr = la.address
                    addr is Inet4Address &&
                        isIpv4InSameSubnet(addr.hostAddress ?: "", host, la.prefixLength)
                }
            }?.let { return it }
        }

        val activeWifi = manager.activeNetwork
        // If the active network is not Wi-Fi it cannot match, so the first Wi-Fi network in
        // allNetworks order is used.
        return wifiNetworks.firstOrNull { it == activeWifi } ?: wifiNetworks.first()
    }

    /**
     * network is null only when socket is a plain Socket tied to no particular network.
     */
    data class Selection(val socket: Socket, val network: Network?)
}
