/*
 * Defines the storage contract for Likely Fix entries and wraps every write in feature-gate and
 * operation checks. store captures its own operation from this database's gate. storeOwned takes
 * an operation captured elsewhere and requires it to be for LIKELY_FIX_RECOMMENDATIONS, usable
 * with this gate, and current. The entry is then snapshotted and handed to persist along with a
 * canCommit check that implementations run inside their commit boundary, so a gate or operation
 * change after the first checks still blocks the write.
 */
package zenvolor.reasoning

import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper

/** Persistent storage for Likely Fix recommendations. */
abstract class ReasoningDatabase(
    private val gate: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE),
) {
    @Throws(InterruptedException::class)
    abstract fun findByDtc(
        dtcCode: String,
        vehicleProfileId: String,
    ): ReasoningEntry?

    abstract fun findAll(vehicleProfileId: String): List<ReasoningEntry>

    @Throws(InterruptedException::class)
    abstract fun pruneStale(): Int

    @Throws(InterruptedException::class)
    abstract fun deleteById(entryId: String): Boolean

    fun store(entry: ReasoningEntry): CommercialActionResult<Unit> {
        val operation = ReasoningOperation.capture(gate, ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS)
            ?: return CommercialActionResult.Blocked(
                FeatureGateResult.Blocked(ZenvoLorTier.LIVE, ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS),
            )
        return storeOwned(entry, operation)
    }

    internal fun storeOwned(
        entry: ReasoningEntry,
        operation: ReasoningOperation,
    ): CommercialActionResult<Unit> {
        // Every failed check returns the same Blocked result naming the LIVE tier, so a caller
        // cannot tell which check failed.
        if (
            operation.feature != ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS ||
            !operation.canUse(gate) ||
            !gate.isAllowed(ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS) ||
            !operation.isCurrent()
        ) {
            return blockedStore()
        }
        // Copies the lists, so later changes to the caller's lists cannot alter what is persisted.
        val snapshot = entry.snapshotForHistory()
        val persisted = persist(snapshot) {
            gate.isAllowed(ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS) && operation.isCurrent()
        }
        // A false from persist, including a failed canCommit, is reported as Blocked.
        return if (persisted) {
            CommercialActionResult.Completed(Unit)
        } else {
            blockedStore()
        }
    }

    /**
     * Stores [entry] only if [canCommit] succeeds inside the implementation's
     * durable mutation boundary.
     */
    protected abstract fun persist(
        entry: ReasoningEntry,
        canCommit: () -> Boolean,
    ): Boolean

    private fun blockedStore(): CommercialActionResult<Unit> =
        CommercialActionResult.Blocked(
            FeatureGateResult.Blocked(ZenvoLorTier.LIVE, ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS),
        )
}
