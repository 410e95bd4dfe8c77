/*
 * Draws the screens of the VIN auto-fill flow: a trigger button, a consent prompt, and a preview
 * of the looked-up vehicle that lets the user settle each conflicting field. None of these
 * composables keeps state of its own. Loading flags, the lookup result, the conflict list and the
 * per-field choices all come in as parameters, and every user action goes back out through a
 * callback. Per-field choices travel through `onResolutionChange` keyed by `Conflict.field`. The
 * caller must feed the updated map back in as `resolutions` before a row's highlight can change.
 */
package zenvolor.ui.vin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.welrivex.dashobd.vin.VehicleProfileMerger

import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * Test tags let UI tests find each surface. In the failure branch the preview tag sits on the
 * dialog itself. In the normal branch it sits on the scrolling column inside it.
 */
const val VinAutofillConsentTag = "vin-autofill-consent"
const val VinAutofillPreviewTag = "vin-autofill-preview"
const val VinAutofillButtonTag = "vin-autofill-button"

/**
 * Attempt Auto-fill button. Disabled (rendered but not clickable) when
 * [enabled] is false or a lookup is [loading].
 */
@Composable
fun AttemptAutofillButton(
    enabled: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZenvoLorTheme.colors
    // The button is clickable only when `enabled` is true and `loading` is false.
    TextButton(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.testTag(VinAutofillButtonTag),
    ) {
        // The loading label wins whenever `loading` is true, even when `enabled` is false. The
        // muted colour is applied in exactly the cases where the button is disabled, so colour and
        // clickability always agree.
        Text(
            text = tr(if (loading) StringKey.VIN_AUTOFILL_LOADING else StringKey.VIN_AUTOFILL_BUTTON),
            color = if (enabled && !loading) colors.textPrimary else colors.textMuted,
        )
    }
}

/** Consent dialog for auto-fill. */
@Composable
fun VinAutofillConsentDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    // Tapping outside the dialog, pressing back and pressing Close all route to `onDismiss`. Only
    // the confirm button reaches `onConfirm`.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(StringKey.VIN_AUTOFILL_CONSENT_TITLE)) },
        text = { Text(tr(StringKey.VIN_AUTOFILL_CONSENT_BODY)) },
        modifier = Modifier.testTag(VinAutofillConsentTag),
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The confirm button reuses the trigger button's label, so the consent action
                // reads the same as the button that opened it.
                Text(tr(StringKey.VIN_AUTOFILL_BUTTON), color = colors.textPrimary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = colors.textMuted)
            }
        },
    )
}

/**
 * Field-by-field preview shown after a lookup returns, with a keep/replace
 * choice per conflicting field. A "Partial info" note appears for a partial
 * result; failed or offline lookups show only the error and a Discard button.
 */
@Composable
fun VinAutofillPreviewDialog(
    state: VinAutofillViewState,
    conflicts: List<VehicleProfileMerger.Conflict>,
    resolutions: Map<String, Boolean>,
    onResolutionChange: (String, Boolean) -> Unit,
    onConfirm: () -> Unit,
    onEdit: () -> Unit,
    onDiscard: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val t = ZenvoLorTheme.typography
    // Only `Failed` and `Offline` get the error layout. Every other `uiState` value falls through
    // to the preview layout.
    when (state.uiState) {
        VinAutofillUiState.Failed, VinAutofillUiState.Offline -> {
            // Both ways out of this dialog, outside-tap and the Discard button, call `onDiscard`.
            // The empty `confirmButton` slot leaves Discard as the only button.
            AlertDialog(
                onDismissRequest = onDiscard,
                modifier = Modifier.testTag(VinAutofillPreviewTag),
                title = {
                    Text(
                        if (state.uiState == VinAutofillUiState.Failed) {
                            tr(StringKey.VIN_AUTOFILL_FAILED)
                        } else {
                            tr(StringKey.VIN_AUTOFILL_OFFLINE)
                        },
                    )
                },
                text = {
                    Text(state.errorText.orEmpty(), color = colors.textMuted, style = t.small)
                },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = onDiscard) {
                        Text(tr(StringKey.VIN_AUTOFILL_DISCARD), color = colors.textPrimary)
                    }
                },
            )
        }
        else -> {
            // When `patch` is null, the header, the detail rows and the partial note are all
            // skipped. The conflict rows below still render.
            val patch = state.patch
            AlertDialog(
                onDismissRequest = onDiscard,
                title = { Text(tr(StringKey.VIN_AUTOFILL_DETECTED_TITLE)) },
                text = {
                    Column(
                        modifier = Modifier
                            .heightIn(max = 520.dp)
                            .verticalScroll(rememberScrollState())
                            .testTag(VinAutofillPreviewTag),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (patch != null) {
                            // The title joins only the non-null parts with single spaces. For
                            // example, year 2019, a null make and model "Civic" give "2019 Civic".
                            // All three null give an empty headline.
                            Text(
                                text = listOfNotNull(
                                    patch.year?.toString(),
                                    patch.make,
                                    patch.model,
                                ).joinToString(" "),
                                style = t.h2,
                                color = colors.textPrimary,
                            )
                            // Each detail row appears only when its field is non-null, so a sparse
                            // result shows just the fields it has.
                            patch.trim?.let { DetailRow(tr(StringKey.CAR_TRIM_LABEL), it) }
                            patch.series?.let { DetailRow(tr(StringKey.VIN_AUTOFILL_SERIES_LABEL), it) }
                            // The engine size is printed with "L" appended directly, so a value
                            // that prints as 2.0 reads "2.0L".
                            patch.engineLiters?.let { DetailRow(tr(StringKey.CAR_ENGINE_LABEL), "${it}L") }
                            patch.engineCylinders?.let { DetailRow(tr(StringKey.VIN_AUTOFILL_CYLINDERS_LABEL), "$it") }
                            patch.fuelTypePrimary?.let { DetailRow(tr(StringKey.CAR_FUEL_TYPE_LABEL), it) }
                            patch.transmissionStyle?.let { DetailRow(tr(StringKey.CAR_TRANSMISSION_LABEL), it) }
                            patch.driveType?.let { DetailRow(tr(StringKey.VIN_AUTOFILL_DRIVE_TYPE_LABEL), it) }
                            // Confidence is shown as the label, ": ", then the value's string
                            // form, with no further formatting.
                            Text(
                                tr(StringKey.VIN_AUTOFILL_CONFIDENCE_LABEL) + ": " + patch.confidence,
                                style = t.small,
                                color = colors.textMuted,
                            )
                            Text(
                                tr(StringKey.VIN_AUTOFILL_SOURCE_BADGE),
                                style = t.small,
                                color = colors.textMuted,
                            )
                            // This note is nested inside the null check on `patch`. A partial
                            // result with no patch therefore shows no partial note.
                            if (state.uiState == VinAutofillUiState.PartialSuccess) {
                                Text(
                                    tr(StringKey.VIN_AUTOFILL_PARTIAL),
                                    style = t.small,
                                    color = colors.textMuted,
                                )
                            }
                        }
                        // A field counts as "use lookup" only when its map entry is exactly true.
                        // A missing key or false leaves "keep mine" highlighted. For example, with
                        // `{"model": true}`, the model row highlights "use lookup" and every other
                        // row highlights "keep mine".
                        conflicts.forEach { conflict ->
                            ConflictRow(
                                conflict = conflict,
                                isUseLookup = resolutions[conflict.field] == true,
                                onResolutionChange = { onResolutionChange(conflict.field, it) },
                                colors = colors,
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = onConfirm) {
                        Text(tr(StringKey.VIN_AUTOFILL_CONFIRM), color = colors.textPrimary)
                    }
                },
                dismissButton = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Edit and Discard share the dismiss slot inside a Row so they sit side by
                        // side next to Confirm.
                        TextButton(onClick = onEdit) {
                            Text(tr(StringKey.VIN_AUTOFILL_EDIT), color = colors.textMuted)
                        }
                        TextButton(onClick = onDiscard) {
                            Text(tr(StringKey.VIN_AUTOFILL_DISCARD), color = colors.textMuted)
                        }
                    }
                },
            )
        }
    }
}

/**
 * The label takes 30% and the value 70% of the row width. Top alignment keeps a wrapped value
 * lined up with the top of its label.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    val colors = ZenvoLorTheme.colors
    val t = ZenvoLorTheme.typography
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.weight(0.3f),
            style = t.small,
            color = colors.textMuted,
        )
        Text(
            value,
            modifier = Modifier.weight(0.7f),
            style = t.small,
            color = colors.textPrimary,
        )
    }
}

/**
 * Renders one conflict: the raw field key, the current value, the looked-up value, and two choice
 * buttons. The current choice is shown only through text colour. Tapping a button just reports
 * false (keep) or true (use lookup) to the caller.
 */
@Composable
private fun ConflictRow(
    conflict: VehicleProfileMerger.Conflict,
    isUseLookup: Boolean,
    onResolutionChange: (Boolean) -> Unit,
    colors: ZenvoLorColors,
) {
    val t = ZenvoLorTheme.typography
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // `conflict.field` is shown exactly as stored, not translated, even though it is also the
        // key used in the `resolutions` map.
        Text(conflict.field, style = t.body, color = colors.textPrimary)
        // The label and the value are concatenated directly with no separator added here.
        Text(
            tr(StringKey.VIN_AUTOFILL_YOUR_VALUE_LABEL) + conflict.existing,
            style = t.small,
            color = colors.textMuted,
        )
        Text(
            tr(StringKey.VIN_AUTOFILL_LOOKUP_VALUE_LABEL) + conflict.incoming,
            style = t.small,
            color = colors.textMuted,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two equal-weight buttons split the row in half. Both stay clickable whichever
            // choice is active.
            TextButton(
                onClick = { onResolutionChange(false) },
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    tr(StringKey.VIN_AUTOFILL_KEEP_MINE),
                    color = if (!isUseLookup) colors.textPrimary else colors.textMuted,
                )
            }
            TextButton(
                onClick = { onResolutionChange(true) },
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    tr(StringKey.VIN_AUTOFILL_USE_LOOKUP),
                    color = if (isUseLookup) colors.textPrimary else colors.textMuted,
                )
            }
        }
    }
}
