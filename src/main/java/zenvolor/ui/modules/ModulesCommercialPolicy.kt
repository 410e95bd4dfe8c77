/*
 * Gates advanced module reading through a feature gatekeeper, which may also act as a
 * CommercialAccessSource that issues admissions. admit captures an admission up front, or null
 * when the gatekeeper is no such source. denial later rechecks the gate and that admission,
 * returning null to let the action proceed. isSameOwner compares the admission's user and auth
 * epoch with a fresh evaluation.
 */
package zenvolor.ui.modules

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper

internal class ModulesCommercialPolicy(
    private val gatekeeper: FeatureGatekeeper,
) {
    fun admit(): CommercialAdmission? =
        (gatekeeper as? CommercialAccessSource)
            ?.admit(ZenvoLorFeature.ADVANCED_MODULE_READING)

    /**
     * A Blocked gate wins over any admission check; otherwise a missing, wrong-feature or
     * no-longer-current admission is rejected as stale.
     */
    fun denial(admission: CommercialAdmission?): CommercialActionResult<Nothing>? {
        val result = gatekeeper.require(ZenvoLorFeature.ADVANCED_MODULE_READING)
        if (result is FeatureGateResult.Blocked) return CommercialActionResult.Blocked(result)
        val source = gatekeeper as? CommercialAccessSource
        if (source != null && (admission == null || admission.feature != ZenvoLorFeature.ADVANCED_MODULE_READING || !source.isCurrent(admission))) {
            return CommercialActionResult.Rejected(CommercialActionRejection.STALE_ACTION)
        }
        if (source == null && admission != null) {
            return CommercialActionResult.Rejected(CommercialActionRejection.STALE_ACTION)
        }
        return null
    }

    fun isSameOwner(admission: CommercialAdmission?): Boolean {
        // Without a source, only a null admission counts as the same owner.
        val source = gatekeeper as? CommercialAccessSource ?: return admission == null
        if (admission == null) return false
        val current = source.evaluateNow()
        return current.userId == admission.userId && current.authEpoch == admission.authEpoch
    }
}
