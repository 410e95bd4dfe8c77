/*
 * Lets a transport expose its selected Wi-Fi Network, which may be null.
 */
package zenvolor.bt

import android.net.Network

interface SelectedWifiNetworkTransport {
    val selectedWifiNetwork: Network?
}
