/*
 * Checks DefaultFeatureGatekeeper for each of the three tiers. isAllowed is checked per feature,
 * and require returns Allowed or a Blocked result naming a tier and the feature.
 */
package zenvolor.entitlement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DefaultFeatureGatekeeperTest {

    @Test
    fun eachTierAllowsOnlyFeaturesItIncludes() {
        val free = DefaultFeatureGatekeeper(ZenvoLorTier.FREE)
        val plus = DefaultFeatureGatekeeper(ZenvoLorTier.PLUS)
        val live = DefaultFeatureGatekeeper(ZenvoLorTier.LIVE)

        assertTrue(free.isAllowed(ZenvoLorFeature.ENGINE_EMISSIONS_CODES))
        assertFalse(free.isAllowed(ZenvoLorFeature.CUSTOM_LAYOUTS))
        assertTrue(plus.isAllowed(ZenvoLorFeature.CUSTOM_LAYOUTS))
        assertFalse(plus.isAllowed(ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS))
        // LIVE allows every ZenvoLorFeature entry.
        assertTrue(ZenvoLorFeature.entries.all { live.isAllowed(it) })

        // For a PLUS gatekeeper the blocked long-term logging names LIVE.
        assertEquals(
            FeatureGateResult.Blocked(ZenvoLorTier.LIVE, ZenvoLorFeature.LONG_TERM_LOGGING),
            plus.require(ZenvoLorFeature.LONG_TERM_LOGGING),
        )
        assertEquals(FeatureGateResult.Allowed, free.require(ZenvoLorFeature.UNDO_RESTORE))
    }
}
