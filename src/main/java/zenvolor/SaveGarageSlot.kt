/*
 * Saves the current car settings into a numbered garage slot by merging them with that slot's
 * snapshot (or a freshly captured one), any stored profile for a valid typed VIN, and the saved
 * vehicle override. For slots above index 1, the commercial policy must admit the action both
 * before and after saving. A denial before saving or an incomplete save is reported through
 * garageNotApplied and stops the work. The override is persisted and onCarSettingsChange called
 * only after a completed save that is still admitted.
 */
package zenvolor

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.vehicle.loadVehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride

import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.CarSettingsSaveMerge
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageRepository
import zenvolor.garage.GarageSlot
import zenvolor.garage.GarageSlotLifecycleStore
import zenvolor.garage.defaultGarageSlotName
import zenvolor.garage.toGarageVehicleSnapshot
import zenvolor.garage.toUiVehicleSnapshot
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.toVehicleSnapshot
import zenvolor.vehicle.VehicleProfileRepository

suspend fun saveGarageSlot(
    index: Int,
    garageCommercial: GarageCommercialPolicy,
    admission: CommercialAdmission,
    garageRepo: GarageRepository,
    carSettings: CarSettings,
    context: Context,
    onCarSettingsChange: (CarSettings) -> Unit,
    garagePolicy: FeatureGatekeeper,
    garageBusyMessage: String,
    garageLockedMessage: String,
    garageActionMessage: MutableState<String>,
    garageSlots: State<List<GarageSlot>>,
    vinAutofillInput: MutableState<String>,
    vinProfileRepository: VehicleProfileRepository,
) {
    // Indexes 0 and 1 skip the commercial check. For index 2, a non-null denial returns before
    // anything is read or written.
    if (index > 1) {
        val denial = garageCommercial.check(admission)
        if (denial != null) {
            garageNotApplied(garagePolicy, garageBusyMessage, garageLockedMessage, garageActionMessage)
            return
        }
    }

    val existing = garageSlots.value.firstOrNull { it.slotIndex == index }
    // With no slot at this index, or no decoded snapshot, a live snapshot is captured instead.
    // This cast requires garageRepo to also be a GarageSlotLifecycleStore and throws
    // ClassCastException otherwise.
    val captured = existing?.let { garageRepo.decodeSnapshot(it) }
        ?: (garageRepo as GarageSlotLifecycleStore).captureSnapshot()
    val name = existing?.name ?: defaultGarageSlotName(index)
    // The typed VIN counts only if it is valid after trimming and uppercasing. Otherwise
    // effectiveVin is null and no profile lookup is done.
    val effectiveVin = vinAutofillInput.value.trim().uppercase().takeIf { VinParser.isValid(it) }
    val storedProfile = effectiveVin?.let { vinProfileRepository.getByVin(it) }
    val mergedSnapshot = carSettings.toVehicleSnapshot(captured.vehicle.toUiVehicleSnapshot()).toGarageVehicleSnapshot(captured.vehicle)
    val merged = CarSettingsSaveMerge.merge(
        dialogVehicle = mergedSnapshot,
        existingSnapshot = captured,
        dialogVin = effectiveVin,
        existingOverride = loadVehicleOverride(context),
        profileForVin = storedProfile,
    )
    val snapshot = captured.copy(vehicle = merged.vehicle, vehicleProfile = merged.embeddedProfile)
    val result = garageRepo.saveSlot(index, name, snapshot, admission)
    if (result !is CommercialActionResult.Completed) {
        garageNotApplied(garagePolicy, garageBusyMessage, garageLockedMessage, garageActionMessage)
        return
    }
    // Admission may have changed while saving; skip applying the override if it no longer covers this slot.
    if (index > 1) {
        val denial = garageCommercial.check(admission)
        if (denial != null) return
    }
    saveVehicleOverride(context, merged.override)
    onCarSettingsChange(carSettings)
}
