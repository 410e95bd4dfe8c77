package zenvolor.preferences

import android.content.Context
import zenvolor.UiPrefsName
import zenvolor.loadUiPreferences
import zenvolor.persistUiPreferences
import zenvolor.saveFuelType
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.FuelType
import zenvolor.ui.state.FuelTypeProvenance
import zenvolor.ui.state.TransmissionType
import zenvolor.ui.state.UiPreferences

private const val FuelTypeProvenanceKey = "fuel_type_provenance"
private const val TransmissionTypeKey = "transmission_type"

/**
 * The car settings' part of the UI preferences (zenvolor_ui_prefs): the fuel type, its provenance
 * and the transmission, stored by ordinal beside the redline and shift light that UiPreferences keeps.
 */
object UiPreferenceActions {
    /** Saves them and returns the UI preferences now stored; the redline and shift light need no gate. */
    fun saveCarSettings(
        context: Context,
        fuelType: FuelType,
        fuelTypeProvenance: FuelTypeProvenance,
        transmissionType: TransmissionType,
        settings: CarSettings,
    ): UiPreferences {
        saveFuelType(context, fuelType)
        context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE).edit()
            .putInt(FuelTypeProvenanceKey, fuelTypeProvenance.ordinal)
            .putInt(TransmissionTypeKey, transmissionType.ordinal)
            .apply()
        val preferences = loadUiPreferences(context).copy(
            redlineRpm = settings.redlineRpm,
            shiftLightEnabled = settings.shiftLightEnabled,
        )
        persistUiPreferences(context, preferences)
        return preferences
    }

    /** UNCONFIRMED when never saved. */
    fun loadFuelTypeProvenance(context: Context): FuelTypeProvenance =
        FuelTypeProvenance.entries.getOrElse(
            context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE).getInt(FuelTypeProvenanceKey, -1)
        ) { FuelTypeProvenance.UNCONFIRMED }

    /** AUTO when never saved. */
    fun loadTransmissionType(context: Context): TransmissionType =
        TransmissionType.entries.getOrElse(
            context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE).getInt(TransmissionTypeKey, -1)
        ) { TransmissionType.AUTO }
}
