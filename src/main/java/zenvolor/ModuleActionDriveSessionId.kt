/*
 * Provides the holder's current drive session id on each call, possibly null.
 */
package zenvolor

import zenvolor.bt.ConnectionRepositoryHolder

internal class ModuleActionDriveSessionId(
    private val holder: ConnectionRepositoryHolder
) : () -> String? {
    override fun invoke(): String? = holder.currentDriveSessionId()
}
