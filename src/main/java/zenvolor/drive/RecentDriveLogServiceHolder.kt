/*
 * Exposes a RecentDriveLogService built from the gatekeeper that the account runtime's gate-bound
 * owner supplies.
 */
package zenvolor.drive

import zenvolor.account.AccountRuntimeHolder

object RecentDriveLogServiceHolder {
    private val serviceOwner = AccountRuntimeHolder.gateBoundService { RecentDriveLogService(it) }
    val service get() = serviceOwner.value
}
