/*
 * Function view of the holder's current drive session id, queried on every call, possibly null.
 */
package zenvolor

import zenvolor.bt.ConnectionRepositoryHolder

internal class ScanContextDriveSessionId(
    private val holder: ConnectionRepositoryHolder
) : () -> String? {
    override fun invoke(): String? {
        return holder.currentDriveSessionId()
    }
}
