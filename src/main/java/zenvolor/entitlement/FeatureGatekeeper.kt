/*
 * Contract for tier gating: a boolean check and a richer result.
 */
package zenvolor.entitlement

interface FeatureGatekeeper {
    val currentTier: ZenvoLorTier
    fun isAllowed(feature: ZenvoLorFeature): Boolean
    fun require(feature: ZenvoLorFeature): FeatureGateResult
}
