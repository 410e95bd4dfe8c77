/*
 * Keeps the active theme in memory and gates theme changes on CUSTOM_THEMES through a
 * FeatureGatekeeper, which is built for the free tier by default. A blocked gate leaves state
 * unchanged and is returned as Blocked.
 */
package zenvolor.theme

import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper

class InMemoryThemeRepository(
    private val gatekeeper: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE),
) : ThemeRepository {

    override var activeTheme: ThemeDefinition = DefaultThemes.Default
        private set

    override fun setActiveTheme(theme: ThemeDefinition): CommercialActionResult<Unit> {
        // Only the default theme is usable without the custom-themes entitlement.
        if (theme != DefaultThemes.Default) {
            val gate = gatekeeper.require(ZenvoLorFeature.CUSTOM_THEMES)
            if (gate is FeatureGateResult.Blocked) {
                return CommercialActionResult.Blocked(gate)
            }
        }
        activeTheme = theme
        return CommercialActionResult.Completed(Unit)
    }

    override fun getAvailableThemes(includePremium: Boolean): List<ThemeDefinition> {
        // Only picks which list to return and never consults the gatekeeper, so listed premium
        // themes may still be refused by setActiveTheme.
        return if (includePremium) DefaultThemes.all else DefaultThemes.allFree
    }
}
