package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageSlotLifecycleHost

/**
 * Drives one Garage slot rename and surfaces the policy-aware not-applied
 * message when the host reports that the rename was not applied.
 */
internal suspend fun renameGarageSlot(
    host: GarageSlotLifecycleHost,
    index: Int,
    name: String,
    renderGarageAdmission: CommercialAdmission?,
    garageSlotPolicy: FeatureGatekeeper,
    retryMsg: String,
    plusMsg: String,
    actionMessage: MutableState<String>,
) {
    // Only a false result shows a message; a successful rename leaves actionMessage unchanged, and
    // garageNotApplied gets both messages with the slot policy.
    if (!host.rename(index, name, renderGarageAdmission)
    ) {
        garageNotApplied(
            garageSlotPolicy,
            retryMsg,
            plusMsg,
            actionMessage,
        )
    }
}
