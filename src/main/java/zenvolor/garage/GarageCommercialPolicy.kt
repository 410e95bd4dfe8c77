/*
 * Decides whether a garage write may go ahead: check returns null to allow it, Blocked when the
 * SAVABLE_PROFILES gate blocks, or STALE_ACTION when the admission does not fit the gatekeeper.
 */
package zenvolor.garage

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper

/** Fail-closed commercial admission for garage writes. */
class GarageCommercialPolicy(private val gatekeeper: FeatureGatekeeper) {
    /**
     * Null whenever the gatekeeper is not also a CommercialAccessSource.
     */
    fun admit(): CommercialAdmission? =
        (gatekeeper as? CommercialAccessSource)
            ?.admit(ZenvoLorFeature.SAVABLE_PROFILES)

    fun check(admission: CommercialAdmission?): CommercialActionResult<Nothing>? {
        when (val gate = gatekeeper.require(ZenvoLorFeature.SAVABLE_PROFILES)) {
            is FeatureGateResult.Blocked ->
                return CommercialActionResult.Blocked(gate)
            FeatureGateResult.Allowed -> Unit
        }
        // With an access source, the admission must exist, be for SAVABLE_PROFILES and still be
        // current; without one, any non-null admission is rejected and only null passes.
        val source = gatekeeper as? CommercialAccessSource
        return if (
            source != null &&
            (
                admission == null ||
                    admission.feature != ZenvoLorFeature.SAVABLE_PROFILES ||
                    !source.isCurrent(admission)
            )
        ) {
            CommercialActionResult.Rejected(
                CommercialActionRejection.STALE_ACTION,
            )
        } else if (source == null && admission != null) {
            CommercialActionResult.Rejected(
                CommercialActionRejection.STALE_ACTION,
            )
        } else {
            null
        }
    }
}
