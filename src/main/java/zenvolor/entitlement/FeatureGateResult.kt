/*
 * Models a gate check as either Allowed or Blocked with the requirement.
 */
package zenvolor.entitlement

sealed class FeatureGateResult {
    object Allowed : FeatureGateResult()
    data class Blocked(
        val requiredTier: ZenvoLorTier,
        val feature: ZenvoLorFeature
    ) : FeatureGateResult()
}
