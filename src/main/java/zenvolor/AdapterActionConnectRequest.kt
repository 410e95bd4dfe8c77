/*
 * Asks the connection controller to connect to one adapter candidate, first launching the
 * notification permission request when that permission is missing. The transport itself is built
 * lazily by an AdapterTransportResolver that wraps the optional injected factory.
 */
package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.ConnectionController
import zenvolor.bt.sessionKey
import zenvolor.obd.ObdTransport
import kotlinx.coroutines.CoroutineScope

internal class AdapterActionConnectRequest(
    private val appContext: Context,
    private val notificationPermissionLauncher: () -> Unit,
    private val connectionController: ConnectionController,
    private val candidate: AdapterCandidate,
    private val transportFactory: (suspend (PairedBluetoothAdapter, Context) -> ObdTransport?)?
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The launcher is only fired here; the connect request follows whatever the permission
        // outcome turns out to be.
        if (!hasNotificationPermission(appContext)) {
            notificationPermissionLauncher()
        }
        connectionController.requestConnect(
            sessionKey = candidate.sessionKey(),
            transportFactory = AdapterTransportResolver(
                transportFactory = transportFactory,
                candidate = candidate,
                appContext = appContext
            )
        )
    }
}
