/*
 * Saves the current config for a slot with the same first two steps as activateGarageSlot: an
 * admission check for slots above 1, then saveCurrentConfig. Either failure is reported through
 * garageNotApplied.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageSlotLifecycleHost

internal suspend fun saveGarageConfigStep(
    slot: Int,
    garageCommercial: GarageCommercialPolicy,
    renderGarageAdmission: CommercialAdmission?,
    garageLifecycleHost: GarageSlotLifecycleHost,
    garagePolicy: FeatureGatekeeper,
    retryGarageMessage: String,
    requiresPlusMessage: String,
    garageActionMessage: MutableState<String>
) {
    // Here slot gates the check, so slot 1 saves with no admission check, while slot 3 needs a
    // null check result.
    if (slot > 1
        && garageCommercial.check(renderGarageAdmission) != null) {
        garageNotApplied(
            garagePolicy,
            retryGarageMessage,
            requiresPlusMessage,
            garageActionMessage
        )
        return
    }

    // A false save result shows the not-applied message.
    if (!garageLifecycleHost.saveCurrentConfig(slot, renderGarageAdmission)) {
        garageNotApplied(
            garagePolicy,
            retryGarageMessage,
            requiresPlusMessage,
            garageActionMessage
        )
    }
}
