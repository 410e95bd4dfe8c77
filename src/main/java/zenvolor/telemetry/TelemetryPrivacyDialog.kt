/*
 * Two Compose dialogs for telemetry consent. The first asks once whether to accept reporting, and
 * it blocks every way of closing it while a request is busy. The second is a settings screen drawn
 * entirely from a TelemetryPrivacyUiState. It picks one of three header sections, then shows the
 * normal and enhanced toggles, the upload-network choice and optional action buttons. Neither
 * dialog keeps consent state of its own: each control only reports the requested value through a
 * callback, and the screen changes only when the caller passes in a new state.
 */
package zenvolor.telemetry

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.components.QuietToggleTile
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
fun PublicFirstRunDisclosureDialog(
    notice: String,
    busy: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Theme colors and typography are read once here and reused by every Text in the dialog body.
    val colors = ZenvoLorTheme.colors
    val type = ZenvoLorTheme.typography
    // Dismissing the dialog counts as declining, but not while a request is in flight.
    val onDismissRequest = remember(busy, onDecline) {
        {
            if (!busy) {
                onDecline()
            }
        }
    }
    // Accept and Decline use the same !busy test as the dismiss handler, so the buttons and
    // outside dismissal are all locked together while busy is true.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onClick = onAccept, enabled = !busy) { Text("Accept") } },
        dismissButton = { TextButton(onClick = onDecline, enabled = !busy) { Text("Decline") } },
        title = { Text("Compatibility & Diagnostics") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The body column scrolls, so a long caller-supplied notice does not push the
                // fixed reminder below it out of reach.
                Text(
                    text = notice,
                    style = type.small,
                    color = colors.textPrimary,
                )
                Text(
                    text = "Enhanced Diagnostics remains off until separately enabled.",
                    style = type.small,
                    color = colors.textMuted,
                )
            }
        },
    )
}

/**
 * A stateless settings dialog. Every toggle, radio and button hands its input to the matching
 * callback. A null optional callback hides its button instead of showing one that does nothing.
 */
@Composable
fun TelemetryPrivacyDialog(
    state: TelemetryPrivacyUiState,
    onNormalChange: (Boolean) -> Unit,
    onEnhancedChange: (Boolean) -> Unit,
    onUploadNetworkChange: (UploadNetwork) -> Unit,
    onShowPilotRegistrationFingerprint: (() -> Unit)? = null,
    onPilotDeletion: (() -> Unit)? = null,
    onRepairFeedback: (() -> Unit)? = null,
    onDiagnostics: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val type = ZenvoLorTheme.typography
    // The confirm slot is empty and both Done and outside dismissal call onDismiss, so nothing is
    // saved in a batch on close; each control has already fired its own callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Diagnostics & Privacy") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (onDiagnostics != null) {
                    TextButton(onClick = onDiagnostics) {
                        Text("Diagnostics")
                    }
                }
                // Three-way header. The public notice wins when both notices are present, and both
                // enabled branches need canEnable. For example, canEnable true, publicNotice null
                // and pilotNotice non-null gives the pilot section. canEnable false gives the
                // unavailable text whatever the notices hold.
                if (state.canEnable && state.publicNotice != null) {
                    Text(
                        text = "Compatibility & Diagnostics reporting",
                        style = type.label,
                        color = colors.textPrimary,
                    )
                    Text(
                        text = state.publicNotice,
                        style = type.small,
                        color = colors.textMuted,
                    )
                    // The status line appears only when statusMessage is non-null. The pilot
                    // branch repeats this same check.
                    state.statusMessage?.let { message ->
                        Text(
                            text = message,
                            style = type.small,
                            color = colors.textMuted,
                        )
                    }
                    // The public branch labels its delete action differently from the pilot
                    // branch, but both call the same onPilotDeletion callback.
                    if (onPilotDeletion != null) {
                        TextButton(onClick = onPilotDeletion) {
                            Text(
                                "Delete my telemetry",
                            )
                        }
                    }
                } else if (state.canEnable && state.pilotNotice != null) {
                    Text(
                        text = "Internal telemetry pilot",
                        style = type.label,
                        color = colors.textPrimary,
                    )
                    Text(
                        text = state.pilotNotice,
                        style = type.small,
                        color = colors.textMuted,
                    )
                    // The fingerprint text sits inside this callback check, so a fingerprint
                    // already held in state stays hidden when onShowPilotRegistrationFingerprint
                    // is null.
                    if (onShowPilotRegistrationFingerprint != null) {
                        TextButton(
                            onClick = onShowPilotRegistrationFingerprint,
                        ) {
                            Text(
                                "Show public-key code",
                            )
                        }
                        // The fingerprint is appended to the instruction sentence only while
                        // state.pilotRegistrationFingerprint is non-null.
                        state.pilotRegistrationFingerprint?.let { fingerprint ->
                            Text(
                                text = "Give this public-key code to the private pilot operator: " +
                                    fingerprint,
                                style = type.small,
                                color = colors.textMuted,
                            )
                        }
                    }
                    state.statusMessage?.let { message ->
                        Text(
                            text = message,
                            style = type.small,
                            color = colors.textMuted,
                        )
                    }
                    if (onPilotDeletion != null) {
                        TextButton(onClick = onPilotDeletion) {
                            Text(
                                "Delete my pilot telemetry",
                            )
                        }
                    }
                } else {
                    // Fallback when canEnable is false or neither notice is set. Only fixed text
                    // is shown, and the toggles below still render.
                    Text(
                        text = "Collection is unavailable",
                        style = type.label,
                        color = colors.textPrimary,
                    )
                    Text(
                        text = "ZenvoLor has no production telemetry connection. These choices are off by default, and this screen does not send diagnostic data.",
                        style = type.small,
                        color = colors.textMuted,
                    )
                }

                // Enabled when canEnable is true or the toggle is already on. With canEnable false
                // and normalSelected true, the user can still switch it off. With both false, it
                // cannot be switched on.
                QuietToggleTile(
                    label = "Compatibility & Diagnostics",
                    checked = state.normalSelected,
                    activeColor = colors.info,
                    onCheckedChange = onNormalChange,
                    enabled = state.canEnable || state.normalSelected,
                    subtitle = "Optional normal reporting. Turning this off clears unsent local telemetry immediately.",
                )

                Text(
                    text = "Compatibility signals",
                    style = type.label,
                    color = colors.textPrimary,
                )
                Text(
                    text = "App version, adapter capability, OBD protocol, coarse vehicle attributes, and supported sensor readings such as engine speed or coolant temperature.",
                    style = type.small,
                    color = colors.textMuted,
                )
                Text(
                    text = "Errors and repair feedback",
                    style = type.label,
                    color = colors.textPrimary,
                )
                Text(
                    text = "Diagnostic trouble codes, connection or app errors, service outcomes, and repair feedback when supplied by the user.",
                    style = type.small,
                    color = colors.textMuted,
                )

                // Enhanced can be switched on only when canEnable is true and normal is on, but it
                // stays usable while on so it can be switched off. Example: canEnable true, normal
                // false, enhanced false gives a disabled tile. The dialog does not itself clear
                // enhanced when normal goes off; that is left to the caller's state.
                QuietToggleTile(
                    label = "Enhanced diagnostics",
                    checked = state.enhancedSelected,
                    activeColor = colors.info,
                    onCheckedChange = onEnhancedChange,
                    enabled = state.enhancedSelected || (state.canEnable && state.normalSelected),
                    subtitle = "A separate choice for more detailed diagnostic data. Normal reporting must also be on.",
                )

                Text(
                    text = "Raw diagnostic data",
                    style = type.label,
                    color = colors.textPrimary,
                )
                Text(
                    text = "Detailed diagnostic request and response bytes could reveal more about a vehicle. This requires its own opt-in in addition to normal reporting.",
                    style = type.small,
                    color = colors.textMuted,
                )

                Text(
                    text = "Telemetry upload network",
                    style = type.label,
                    color = colors.textPrimary,
                )
                // Each pair maps a network value to its label. The whole row and its radio both
                // call onUploadNetworkChange with that value. If state holds any UploadNetwork
                // value besides these two, neither radio shows as selected.
                listOf(
                    UploadNetwork.ANY to "Any available network",
                    UploadNetwork.WIFI_ONLY to "Wi-Fi only",
                ).forEach { (network, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onUploadNetworkChange(network) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection comes only from state.uploadNetwork, so a tap does not move
                        // the dot until the caller supplies updated state.
                        RadioButton(
                            selected = state.uploadNetwork == network,
                            onClick = { onUploadNetworkChange(network) },
                        )
                        Text(
                            text = label,
                            style = type.small,
                            color = colors.textPrimary,
                        )
                    }
                }
                Text(
                    text = "Wi-Fi only waits for validated internet Wi-Fi. A local Wi-Fi OBD adapter alone does not qualify. Any available network may use cellular.",
                    style = type.small,
                    color = colors.textMuted,
                )

                // The repair-feedback button appears only when a callback is supplied, and it is
                // disabled unless normal reporting is selected.
                if (onRepairFeedback != null) {
                    TextButton(
                        onClick = onRepairFeedback,
                        enabled = state.normalSelected,
                    ) {
                        Text("Share repair feedback")
                    }
                }

                // This test is the union of the two enabled header branches above. The reporting
                // wording appears exactly when the public or pilot section was shown, and the
                // pending-review wording appears with the unavailable section.
                Text(
                    text = if (state.canEnable && (state.publicNotice != null || state.pilotNotice != null)) {
                        "No account identity or VIN is part of reporting. Turning either choice off discards unsent telemetry. Server consent changes require a connection and may remain pending."
                    } else {
                        "This proposed disclosure is pending review. No account identity or VIN is part of these consent categories. Turning either choice off discards unsent telemetry. Server consent changes require a connection and may remain pending."
                    },
                    style = type.small,
                    color = colors.textMuted,
                )
            }
        },
    )
}
