/*
 * Merges a patch into the stored or newly created profile for the typed VIN, using the given
 * conflict resolutions, and saves it. It then copies the saved year, make, model and trim into the
 * vehicle override. Last, it clears the conflicts and discards the presenter.
 */
package zenvolor

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride
import com.welrivex.dashobd.vehicle.profile.VinSource
import com.welrivex.dashobd.vin.VehicleProfileMerger
import com.welrivex.dashobd.vin.VehicleProfilePatch

import zenvolor.ui.vin.VinAutofillPresenter
import zenvolor.vehicle.VehicleProfileRepository

import kotlinx.datetime.Clock

internal suspend fun saveVinProfile(
    repository: VehicleProfileRepository,
    patch: VehicleProfilePatch,
    resolutions: Map<String, Boolean>,
    garageContext: Context,
    presenter: VinAutofillPresenter,
    vinAutofillInput: MutableState<String>,
    vinAutofillConflicts: MutableState<List<VehicleProfileMerger.Conflict>>,
) {
    // Trims and uppercases the VIN, so " 1abc " and "1ABC" find the same profile.
    val vin = vinAutofillInput.value.trim().uppercase()
    val existing = repository.getOrCreateForVin(vin, VinSource.ManualEntry)
    val merge = VehicleProfileMerger.apply(
        existing,
        patch,
        Clock.System.now().toString(),
        resolutions,
    )
    val saved = repository.save(merge.merged)
    // Mirror the saved vehicle identity into the override slot.
    saveVehicleOverride(
        garageContext,
        VehicleOverride(
            year = saved.year,
            make = saved.make,
            model = saved.model,
            trim = saved.trim,
        ),
    )
    // Runs only after both saves return, so a save that throws leaves the conflicts on screen.
    vinAutofillConflicts.value = emptyList()
    presenter.discard()
}
