package zenvolor.entitlement

import kotlinx.coroutines.flow.StateFlow

/**
 * Runtime source of commercial access. Product code observes access snapshots and admits
 * features through [admit], checking later with [isCurrent] whether an admission still holds.
 */
interface CommercialAccessSource : FeatureGatekeeper {
    val access: StateFlow<EffectiveAccess>
    val revocationGeneration: Long
    val liveRevocationGeneration: Long
    fun evaluateNow(): EffectiveAccess
    /**
     * Null means no admission; a returned admission must still be rechecked with isCurrent.
     */
    fun admit(feature: ZenvoLorFeature): CommercialAdmission?
    fun isCurrent(admission: CommercialAdmission): Boolean
}
