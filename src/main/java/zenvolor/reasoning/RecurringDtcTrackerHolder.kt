/*
 * Exposes the tracker held by the account runtime's gate-bound service.
 */
package zenvolor.reasoning

import zenvolor.account.AccountRuntimeHolder

object RecurringDtcTrackerHolder {
    private val owner = AccountRuntimeHolder.gateBoundService(::RecurringDtcTracker)

    val tracker: RecurringDtcTracker get() = owner.value
}
