/*
 * Switches the garage to another slot in four steps: an admission check, a save of the current
 * config, a second admission check, then activation of slot. The checks only run when current is
 * above 1. Any failed step calls garageNotApplied with the policy, both messages and the message
 * state, and stops the flow.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageSlotLifecycleHost

internal suspend fun activateGarageSlot(
    current: Int,
    garageCommercial: GarageCommercialPolicy,
    renderGarageAdmission: CommercialAdmission?,
    garageLifecycleHost: GarageSlotLifecycleHost,
    slot: Int,
    garagePolicy: FeatureGatekeeper,
    retryGarageMessage: String,
    requiresPlusMessage: String,
    garageActionMessage: MutableState<String>,
) {
    // For example, current = 1 goes straight to the save, while current = 2 with a non-null check
    // result ends here.
    if (current > 1
        && garageCommercial.check(renderGarageAdmission) != null) {
        garageNotApplied(
            garagePolicy,
            retryGarageMessage,
            requiresPlusMessage,
            garageActionMessage
        )
        return
    }

    // The save is keyed by current rather than slot, and a false result ends the flow before
    // activation is tried.
    if (!garageLifecycleHost.saveCurrentConfig(current, renderGarageAdmission)) {
        garageNotApplied(
            garagePolicy,
            retryGarageMessage,
            requiresPlusMessage,
            garageActionMessage
        )
        return
    }

    // Admission is checked again once the save has completed.
    if (current > 1
        && garageCommercial.check(renderGarageAdmission) != null) {
        // As with the other exits, the not-applied message is shown and activation is skipped.
        garageNotApplied(
            garagePolicy,
            retryGarageMessage,
            requiresPlusMessage,
            garageActionMessage
        )
        return
    }

    // A false result from activate shows the not-applied message, and nothing else runs after it.
    if (!garageLifecycleHost.activate(slot)) {
        garageNotApplied(
            garagePolicy,
            retryGarageMessage,
            requiresPlusMessage,
            garageActionMessage
        )
    }
}
