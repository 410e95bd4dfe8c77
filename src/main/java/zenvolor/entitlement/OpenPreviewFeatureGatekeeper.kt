/*
 * Reports the LIVE tier and allows every feature without checking its required tier.
 */
package zenvolor.entitlement

object OpenPreviewFeatureGatekeeper : FeatureGatekeeper {
    override val currentTier: ZenvoLorTier = ZenvoLorTier.LIVE

    override fun isAllowed(feature: ZenvoLorFeature): Boolean = true

    override fun require(feature: ZenvoLorFeature): FeatureGateResult = FeatureGateResult.Allowed
}
