/*
 * Exposes the holder's current connection session id as a no-argument function, passing null
 * through unchanged.
 */
package zenvolor

import zenvolor.bt.ConnectionRepositoryHolder

internal class ScanContextConnectionSessionId(
    private val holder: ConnectionRepositoryHolder
) : () -> String? {
    override fun invoke(): String? {
        return holder.currentConnectionSessionId()
    }
}
