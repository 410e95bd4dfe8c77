/*
 * Gates features by comparing one fixed tier with the tier each feature requires, using the
 * includes check.
 */
package zenvolor.entitlement

class DefaultFeatureGatekeeper(override val currentTier: ZenvoLorTier) : FeatureGatekeeper {
    override fun isAllowed(feature: ZenvoLorFeature): Boolean = currentTier includes feature.requiredTier

    override fun require(feature: ZenvoLorFeature): FeatureGateResult =
        if (isAllowed(feature)) FeatureGateResult.Allowed else FeatureGateResult.Blocked(feature.requiredTier, feature)
}
