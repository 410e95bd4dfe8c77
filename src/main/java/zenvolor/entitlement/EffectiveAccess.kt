/*
 * Bundles the resolved tier, allowed features, Plus and Live flags, status, user and epoch data
 * into one value.
 */
package zenvolor.entitlement

data class EffectiveAccess(
    val tier: ZenvoLorTier,
    val allowedFeatures: Set<ZenvoLorFeature>,
    val plusAllowed: Boolean,
    val liveAllowed: Boolean,
    val status: CommercialAccessStatus,
    val userId: String?,
    val authEpoch: Long,
    val verifiedAtElapsedMillis: Long?,
    val remainingMillis: Long?,
    val revocationGeneration: Long = 0,
    val liveRevocationGeneration: Long = 0
)
