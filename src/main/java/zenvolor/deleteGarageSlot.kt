/*
 * Deletes a garage slot through the lifecycle host, passing the current admission along, and
 * reports a failed delete through garageNotApplied.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageSlotLifecycleHost

internal suspend fun deleteGarageSlot(
    garageLifecycleHost: GarageSlotLifecycleHost,
    slot: Int,
    renderGarageAdmission: CommercialAdmission?,
    garagePolicy: FeatureGatekeeper,
    retryGarageMessage: String,
    requiresPlusMessage: String,
    garageActionMessage: MutableState<String>
) {
    // A false return from delete triggers the not-applied message, and a true return leaves
    // garageActionMessage untouched here.
    if (!garageLifecycleHost.delete(slot, renderGarageAdmission)) {
        garageNotApplied(
            garagePolicy,
            retryGarageMessage,
            requiresPlusMessage,
            garageActionMessage
        )
    }
}
