/*
 * Supplies the LikelyFixService built through AccountRuntimeHolder.gateBoundService, which passes
 * the same gate to the service and to its RoomReasoningDatabase.
 */
package zenvolor.reasoning

import zenvolor.account.AccountRuntimeHolder
import zenvolor.db.AppDatabase
import zenvolor.db.RoomReasoningDatabase

/** Process-local composition root for Likely Fix storage. */
object LikelyFixServiceHolder {
    private val serviceOwner =
        AccountRuntimeHolder.gateBoundService { gate ->
            LikelyFixService(
                gate,
                RoomReasoningDatabase(AppDatabase.getDb(), gate),
            )
        }

    val service: LikelyFixService
        get() = serviceOwner.value
}
