package zenvolor.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Picks the network telemetry uploads may use for the stored [UploadNetwork] choice. */
interface TelemetryUplink {
    /** The eligible network, or null when none is available for [choice]. */
    fun select(choice: UploadNetwork): Network? = selectWithPath(choice)?.first

    /** The eligible network and whether it is metered (null when unknown). */
    fun selectWithPath(choice: UploadNetwork): Pair<Network, Boolean?>?

    companion object {
        private const val LARGE_EXPLICIT_UPLOAD_BYTES = 1_048_576L

        /** An explicit upload over a metered path warns once it exceeds 1 MiB. */
        fun warnForLargeExplicitUpload(metered: Boolean, bytes: Long): Boolean =
            metered && bytes > LARGE_EXPLICIT_UPLOAD_BYTES
    }
}

/** [TelemetryUplink] over the system connectivity service. */
class AndroidTelemetryUplink(context: Context) : TelemetryUplink {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    override fun selectWithPath(choice: UploadNetwork): Pair<Network, Boolean?>? {
        val manager = manager ?: return null
        // The active network is tried first; a local Wi-Fi OBD adapter without validated internet
        // access is never eligible.
        val candidates = listOfNotNull(manager.activeNetwork) + manager.allNetworks
        for (network in candidates.distinct()) {
            val capabilities = manager.getNetworkCapabilities(network) ?: continue
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) continue
            if (choice == UploadNetwork.WIFI_ONLY && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            return network to !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        return null
    }
}
