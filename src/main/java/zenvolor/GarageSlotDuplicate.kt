package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageSlotLifecycleHost

/**
 * Drives one Garage slot duplicate and surfaces the policy-aware not-applied
 * message when the host reports that the duplicate was not applied.
 */
internal suspend fun duplicateGarageSlot(
    host: GarageSlotLifecycleHost,
    from: Int,
    to: Int,
    renderGarageAdmission: CommercialAdmission?,
    garageSlotPolicy: FeatureGatekeeper,
    retryMsg: String,
    plusMsg: String,
    actionMessage: MutableState<String>,
) {
    // Only a false result shows a message; a successful duplicate leaves actionMessage unchanged,
    // and garageNotApplied gets both messages with the slot policy.
    if (!host.duplicate(from, to, renderGarageAdmission)
    ) {
        garageNotApplied(
            garageSlotPolicy,
            retryMsg,
            plusMsg,
            actionMessage,
        )
    }
}
