/*
 * Forwards a disconnect request to the connection controller when invoked from a coroutine.
 */
package zenvolor

import zenvolor.bt.ConnectionController
import kotlinx.coroutines.CoroutineScope

internal class AdapterActionDisconnectRequest(
    private val connectionController: ConnectionController
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        connectionController.requestDisconnect()
    }
}
