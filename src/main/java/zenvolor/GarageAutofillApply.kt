package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride
import com.welrivex.dashobd.vin.VehicleProfileMerger
import com.welrivex.dashobd.vin.VehicleProfilePatch
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageAutofillApplyHost
import zenvolor.garage.GarageAutofillFlow
import zenvolor.garage.GarageAutofillFlowOwner
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.ui.vin.VinAutofillPresenter

/**
 * Drives one Garage autofill apply: calls the host's apply, then — only when
 * the flow is still current and commercially allowed — saves the local vehicle
 * override (if the active slot is unchanged) and clears the transient autofill
 * state. A result that is not completed surfaces the not-applied message.
 */
internal suspend fun applyGarageAutofill(
    host: GarageAutofillApplyHost,
    flow: GarageAutofillFlow,
    patch: VehicleProfilePatch,
    resolutions: Map<String, Boolean>,
    garageCommercial: GarageCommercialPolicy,
    activeSlot: Int,
    context: Context,
    autofillFlowOwner: GarageAutofillFlowOwner,
    garageVinAutofill: VinAutofillPresenter,
    garageSlotPolicy: FeatureGatekeeper,
    retryMsg: String,
    plusMsg: String,
    actionMessage: MutableState<String>,
    activeGarageSlotIndex: State<Int>,
    autofillSlotIndex: MutableState<Int?>,
    autofillAdmission: MutableState<CommercialAdmission?>,
    autofillFlow: MutableState<GarageAutofillFlow?>,
    autofillConflicts: MutableState<List<VehicleProfileMerger.Conflict>>,
) {
    // This suspends, so the flow, policy and active slot may all change before it returns.
    val completion = host.apply(flow, patch, resolutions)
    if (completion !is CommercialActionResult.Completed) {
        garageNotApplied(
            garageSlotPolicy,
            retryMsg,
            plusMsg,
            actionMessage,
        )
        // Autofill state is left untouched on any non-completed result.
        return
    }
    // Re-check after the suspend: a stale or policy-revoked
    // completion is not applied locally.
    if (!flow.isCurrent() ||
        garageCommercial.check(flow.admission) != null
    ) {
        // A stale or revoked flow also leaves the transient autofill state as is, since clearing
        // is skipped too.
        return
    }
    val outcome = completion.value
    // Local replay is slot-bound: it is skipped if the active slot
    // changed mid-save.
    if (activeSlot == activeGarageSlotIndex.value) {
        // year goes through toIntOrNull, so a missing or non-numeric year is saved as null rather
        // than failing.
        saveVehicleOverride(
            context,
            VehicleOverride(
                year =
                outcome.vehicle.year
                    ?.toIntOrNull(),
                make = outcome.vehicle.make,
                model = outcome.vehicle.model,
                trim = outcome.vehicle.trim,
            ),
        )
    }
    // Cleanup runs whether or not the override was saved, so a slot change still clears the
    // autofill state.
    autofillSlotIndex.value = null
    autofillAdmission.value = null
    autofillFlowOwner.cancel()
    autofillFlow.value = null
    autofillConflicts.value = emptyList()
    garageVinAutofill.discard()
}
