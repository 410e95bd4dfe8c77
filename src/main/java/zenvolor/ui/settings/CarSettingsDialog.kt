/*
 * Presents an editable vehicle profile in a dialog, keeps every field as local Compose state
 * seeded once from the incoming settings, and hands a freshly built CarSettings to onSave only
 * when the save button is pressed. Weight is shown in kilograms or pounds depending on isMetric
 * but is always converted back to kilograms on save, and the redline text is clamped and rounded
 * before saving. The VIN text and the autofill request live with the caller. Once the caller's
 * autofill state reaches a finished status, a preview dialog lets the user settle conflicting
 * fields, and withAutofillPatch merges the decoded patch into the local fields.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrivex.dashobd.vin.VehicleProfileMerger

import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.FuelType
import zenvolor.ui.state.FuelTypeProvenance
import zenvolor.ui.state.TransmissionType
import zenvolor.ui.state.VehicleType
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.ui.vin.AttemptAutofillButton
import zenvolor.ui.vin.VinAutofillPreviewDialog
import zenvolor.ui.vin.VinAutofillUiState
import zenvolor.ui.vin.VinAutofillViewState

import java.util.Locale

import kotlin.collections.emptyList
import kotlin.collections.toSet
import kotlin.text.toFloatOrNull
import kotlin.text.toIntOrNull
import kotlin.ranges.coerceIn

/**
 * Multiplier from kilograms to pounds; dividing by it turns typed pounds back into kilograms on
 * save, so 1500 kg shows as about 3306.9 lbs.
 */
private const val KG_TO_LBS = 2.20462f

/**
 * The caller owns the VIN text and the autofill lifecycle: it must pass vin back in after
 * onVinChange and move autofillState through its states after onAttemptAutofill, while this dialog
 * only stores the car fields and the per-field autofill choices.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CarSettingsDialog(
    initialSettings: CarSettings,
    isMetric: Boolean,
    onDismiss: () -> Unit,
    onSave: (CarSettings) -> Unit,
    vin: String = "",
    onVinChange: (String) -> Unit,
    autofillState: VinAutofillViewState? = null,
    onAttemptAutofill: () -> Unit,
    onAutofillConfirm: (Map<String, Boolean>) -> Unit,
    onAutofillDiscard: () -> Unit,
    autofillConflicts: List<VehicleProfileMerger.Conflict> = emptyList()
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    // Each field is remembered without keys, so later changes to initialSettings or isMetric do
    // not reseed the fields while the dialog stays in composition.
    var vehicleType by remember { mutableStateOf(initialSettings.vehicleType) }
    var year by remember { mutableStateOf(initialSettings.year) }
    var make by remember { mutableStateOf(initialSettings.make) }
    var model by remember { mutableStateOf(initialSettings.model) }
    var trim by remember { mutableStateOf(initialSettings.trim) }
    var engine by remember { mutableStateOf(initialSettings.engine) }
    // Formatted with Locale.ROOT so the decimal separator is always a dot, which both the input
    // filter and the toFloatOrNull parse on save expect; a null weight starts as empty text.
    var weightText by remember {
        mutableStateOf(
            initialSettings.weightKg?.let { kg ->
                String.format(Locale.ROOT, "%.1f", if (isMetric) kg else kg * KG_TO_LBS)
            } ?: ""
        )
    }
    var fuelType by remember { mutableStateOf(initialSettings.fuelType) }
    // Provenance travels with fuelType: a menu pick marks it user-confirmed, an applied VIN fuel
    // marks it VIN-derived, and otherwise the initial value is kept.
    var fuelTypeProvenance by remember { mutableStateOf(initialSettings.fuelTypeProvenance) }
    var transmissionType by remember { mutableStateOf(initialSettings.transmissionType) }
    var shiftLightEnabled by remember { mutableStateOf(initialSettings.shiftLightEnabled) }
    // Holds digits only; the redline is parsed, clamped and rounded only when saving.
    var redlineText by remember { mutableStateOf(initialSettings.redlineRpm?.toString() ?: "") }
    // Runs on first composition and on every transmission change, so choosing MANUAL, or opening
    // with MANUAL already set, switches the shift light on even if it was saved off; the user can
    // still turn it off afterwards until the transmission changes again.
    LaunchedEffect(transmissionType) {
        if (transmissionType == TransmissionType.MANUAL) {
            shiftLightEnabled = true
        }
    }
    // Open flags for the three dropdowns; each one is closed after a pick or a dismiss.
    var vehicleMenuExpanded by remember { mutableStateOf(false) }
    var fuelMenuExpanded by remember { mutableStateOf(false) }
    var transmissionMenuExpanded by remember { mutableStateOf(false) }
    // Maps a field name to the user's choice for a conflicting autofill field, where true means
    // take the decoded value; withAutofillPatch reads it and onAutofillConfirm receives a copy,
    // and it is cleared after every preview outcome so an old choice never carries into the next
    // autofill.
    val patchFields = remember { mutableStateMapOf<String, Boolean>() }
    val weightLabel = if (isMetric) tr(StringKey.CAR_WEIGHT_LABEL_KG) else tr(StringKey.CAR_WEIGHT_LABEL_LBS)

    // Save builds the result from the current field state: an empty or dot-only weight gives a
    // null weight, and pounds are divided back to kilograms (3306.9 lbs gives about 1499.96 kg).
    // Redline text 7250 saves as 7200 and 20000 saves as 14000, while empty text or a number too
    // large for an Int saves as null. Dismissing or pressing close only calls onDismiss, so edits
    // are not saved.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                val parsedWeight = weightText.toFloatOrNull()
                val weightKg = parsedWeight?.let { value ->
                    if (isMetric) value else value / KG_TO_LBS
                }
                // Redline is clamped and rounded down to whole hundreds
                val parsedRedline = redlineText.toIntOrNull()
                    ?.coerceIn(0, 14000)
                    ?.let { it - (it % 100) }
                onSave(
                    CarSettings(
                        vehicleType = vehicleType,
                        year = year,
                        make = make,
                        model = model,
                        trim = trim,
                        engine = engine,
                        weightKg = weightKg,
                        fuelType = fuelType,
                        fuelTypeProvenance = fuelTypeProvenance,
                        transmissionType = transmissionType,
                        shiftLightEnabled = shiftLightEnabled,
                        redlineRpm = parsedRedline
                    )
                )
                }) {
                Text(tr(StringKey.COMMON_SAVE_CAPS), color = colors.textPrimary, style = typography.label)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = colors.textMuted, style = typography.label)
            }
        },
        title = {
            Text(
                text = vehicleType.settingsLabel.uppercase(),
                color = colors.textPrimary,
                style = typography.h2
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The anchor field is read-only, so the type changes only through the menu, and
                // the dialog title follows the selected type's settingsLabel.
                ExposedDropdownMenuBox(
                    expanded = vehicleMenuExpanded,
                    onExpandedChange = { vehicleMenuExpanded = !vehicleMenuExpanded }
                ) {
                    OutlinedTextField(
                        value = vehicleType.label,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        readOnly = true,
                        label = { Text("Vehicle Type") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = vehicleMenuExpanded) }
                    )
                    ExposedDropdownMenu(
                        expanded = vehicleMenuExpanded,
                        onDismissRequest = { vehicleMenuExpanded = false }
                    ) {
                        // Every VehicleType entry is offered, unlike the fuel menu, which hides
                        // one entry.
                        zenvolor.ui.state.VehicleType.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    vehicleType = option
                                    vehicleMenuExpanded = false
                                }
                            )
                        }
                    }
                }

                OutlinedTextField(
                    value = year,
                    onValueChange = { year = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Model Year") },
                    singleLine = true
                )

                // The caller controls this field: typing only calls onVinChange, and the text
                // shown changes only when the caller passes a new vin.
                OutlinedTextField(
                    value = vin,
                    onValueChange = onVinChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("VIN") },
                    singleLine = true
                )

                // The positional flags are whether the autofill state is Ready and whether it is
                // Loading; with no autofill state both are false.
                AttemptAutofillButton(
                    autofillState?.uiState == VinAutofillUiState.Ready,
                    autofillState?.uiState == VinAutofillUiState.Loading,
                    onAttemptAutofill,
                    Modifier.fillMaxWidth()
                )

                OutlinedTextField(
                    value = make,
                    onValueChange = { make = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Make") },
                    singleLine = true
                )

                OutlinedTextField(
                    value = model,
                    onValueChange = { model = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Model") },
                    singleLine = true
                )

                OutlinedTextField(
                    value = trim,
                    onValueChange = { trim = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Trim") },
                    singleLine = true
                )

                OutlinedTextField(
                    value = engine,
                    onValueChange = { engine = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Engine") },
                    singleLine = true
                )

                // A change is accepted only if it is digits with at most one dot, so pasting
                // letters or a second dot leaves the text as it was; a lone dot is allowed and
                // saves as a null weight.
                OutlinedTextField(
                    value = weightText,
                    onValueChange = { value ->
                        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d*\$"))) {
                            weightText = value
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(weightLabel) },
                    singleLine = true
                )

                ExposedDropdownMenuBox(
                    expanded = fuelMenuExpanded,
                    onExpandedChange = { fuelMenuExpanded = !fuelMenuExpanded }
                ) {
                    OutlinedTextField(
                        value = fuelType.label,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        readOnly = true,
                        label = { Text("Fuel Type") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = fuelMenuExpanded) }
                    )
                    ExposedDropdownMenu(
                        expanded = fuelMenuExpanded,
                        onDismissRequest = { fuelMenuExpanded = false }
                    ) {
                        // UNKNOWN is left out so the user cannot pick it. Any pick marks the fuel
                        // as user-confirmed, yet a later VIN patch can still replace it unless
                        // fuelTypePrimary is a conflict the user declined.
                        FuelType.entries.filter { it != FuelType.UNKNOWN }.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    fuelType = option
                                    fuelTypeProvenance = FuelTypeProvenance.USER_CONFIRMED
                                    fuelMenuExpanded = false
                                }
                            )
                        }
                    }
                }

                ExposedDropdownMenuBox(
                    expanded = transmissionMenuExpanded,
                    onExpandedChange = { transmissionMenuExpanded = !transmissionMenuExpanded }
                ) {
                    OutlinedTextField(
                        value = transmissionType.label,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        readOnly = true,
                        label = { Text("Transmission") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = transmissionMenuExpanded) }
                    )
                    ExposedDropdownMenu(
                        expanded = transmissionMenuExpanded,
                        onDismissRequest = { transmissionMenuExpanded = false }
                    ) {
                        // Picking a transmission here also triggers the shift-light LaunchedEffect
                        // above.
                        zenvolor.ui.state.TransmissionType.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    transmissionType = option
                                    transmissionMenuExpanded = false
                                }
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(tr(StringKey.CAR_SHIFT_LIGHT_LABEL), color = colors.textPrimary, style = typography.body)
                    // The switch toggles freely, but a transmission change to MANUAL turns it back
                    // on.
                    Switch(
                        checked = shiftLightEnabled,
                        onCheckedChange = { shiftLightEnabled = it }
                    )
                }

                // Only digit characters are accepted here; the 0 to 14000 range is enforced only
                // on save.
                OutlinedTextField(
                    value = redlineText,
                    onValueChange = { value ->
                        if (value.isEmpty() || value.all { ch -> ch.isDigit() }) {
                            redlineText = value
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr(StringKey.CAR_REDLINE_RPM_LABEL)) },
                    singleLine = true
                )
            }
        }
    )

    // Copies the decoded patch into the editable fields, honouring conflict selections
    fun applyPatchToFields(state: VinAutofillViewState) {
        // Without a decoded patch there is nothing to merge, so the fields stay as they are.
        val patch = state.patch ?: return
        // Only the fields a patch can touch are copied in; weight, transmission, shift light and
        // redline are neither read nor written here.
        val currentSettings = CarSettings(
            vehicleType = vehicleType,
            year = year,
            make = make,
            model = model,
            trim = trim,
            engine = engine,
            fuelType = fuelType,
            fuelTypeProvenance = fuelTypeProvenance
        )
        // Conflict field names come from the caller's list and the decisions come from
        // patchFields, so this must run before patchFields is cleared.
        val patched = currentSettings.withAutofillPatch(
            patch,
            autofillConflicts.map { it.field }.toSet(),
            patchFields.toMap()
        )
        // Vehicle type is not written back because the patch merge never changes it.
        year = patched.year
        make = patched.make
        model = patched.model
        trim = patched.trim
        engine = patched.engine
        fuelType = patched.fuelType
        fuelTypeProvenance = patched.fuelTypeProvenance
    }

    // The preview is shown for finished outcomes, including Failed and Offline, and hidden for
    // other states such as Ready or Loading; it stays up until the caller's state leaves these
    // values.
    if (autofillState != null && autofillState.uiState in setOf(
            VinAutofillUiState.Success,
            VinAutofillUiState.PartialSuccess,
            VinAutofillUiState.Failed,
            VinAutofillUiState.Offline
        )
    ) {
        // The four callbacks, in order, record a conflict choice, confirm, keep the patched values
        // without confirming, and drop the patch entirely.
        VinAutofillPreviewDialog(
            autofillState,
            autofillConflicts,
            patchFields,
            { field, selected ->
                patchFields[field] = selected
            },
            {
                // Applying first means the user's choices are used before they are reported and
                // cleared.
                applyPatchToFields(autofillState)
                // toMap takes a copy, so clearing the map on the next line does not empty what the
                // caller received.
                onAutofillConfirm(patchFields.toMap())
                patchFields.clear()
            },
            // Keeps the patched values in the fields but discards the pending autofill
            {
                // Applies the patch with the current choices but then calls onAutofillDiscard
                // instead of confirm, so the caller is never told which fields were chosen.
                applyPatchToFields(autofillState)
                patchFields.clear()
                onAutofillDiscard()
            },
            {
                // Drops the patch without touching the fields, and the choices are cleared before
                // the caller resets its state.
                patchFields.clear()
                onAutofillDiscard()
            }
        )
    }
}

// A conflicting field is only overwritten when the user chose the incoming value; null patch
// values keep the current text. Fuel and engine map as in QuickSetupAutofill.fromDecode.
private fun CarSettings.withAutofillPatch(
    patch: com.welrivex.dashobd.vin.VehicleProfilePatch,
    conflictFields: Set<String>,
    decisions: Map<String, Boolean>
): CarSettings {
    // Fields without a conflict are always taken, and a conflicting field is taken only with an
    // explicit true choice, so a missing decision keeps the current value.
    fun take(field: String) = field !in conflictFields || decisions[field] == true
    // Diesel is checked first, so a value containing both words maps to DIESEL; any other or null
    // fuel text gives null and leaves the current fuel and its provenance alone.
    val fuel = when {
        patch.fuelTypePrimary?.contains("diesel", ignoreCase = true) == true -> FuelType.DIESEL
        patch.fuelTypePrimary?.contains("gasoline", ignoreCase = true) == true -> FuelType.GAS
        else -> null
    }?.takeIf { take("fuelTypePrimary") }
    // Joins whichever engine parts exist, so 2.0, 4 and V become "2.0L 4cyl V". The joined string
    // is used only if it is non-blank and all three engine fields are taken, so declining any one
    // of them keeps the whole current engine text.
    val patchEngine = listOfNotNull(
        patch.engineLiters?.let { "${it}L" },
        patch.engineCylinders?.let { "${it}cyl" },
        patch.engineConfiguration
    ).joinToString(" ").takeIf { it.isNotBlank() && listOf("engineLiters", "engineCylinders", "engineConfiguration").all(::take) }
    // Each value falls back to the current one when the patch value is null or not taken, and
    // provenance becomes VIN-derived only when a fuel was actually taken.
    return copy(
        year = patch.year?.takeIf { take("year") }?.toString() ?: year,
        make = patch.make?.takeIf { take("make") } ?: make,
        model = patch.model?.takeIf { take("model") } ?: model,
        trim = patch.trim?.takeIf { take("trim") } ?: trim,
        engine = patchEngine ?: engine,
        fuelType = fuel ?: fuelType,
        fuelTypeProvenance = if (fuel != null) FuelTypeProvenance.VIN_DERIVED else fuelTypeProvenance
    )
}
