/*
 * Dialogs for setting up an adapter. There is a chooser between Bluetooth, Wi‑Fi and USB, a picker
 * over detected candidates, and one manual entry form per transport. Each dialog keeps its own
 * input and selection state in `remember` and hands results back only through its callbacks, so
 * the caller decides which dialog opens next and what gets stored. The picker filters candidates
 * by the chosen transport tab. When nothing passes the filter it shows the inline setup wizard,
 * whose buttons reuse the picker's settings, rescan and manual-add handlers. Every dialog parses
 * the optional action colour from hex and falls back to the theme's primary text colour when none
 * is given.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.components.QuietActionButton
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.colorFromHex
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * Lets the user pick which transport (Bluetooth, Wi‑Fi or USB) to add an adapter for manually.
 */
@Composable
fun ManualAdapterChooserDialog(
    actionColorHex: String?,
    onDismiss: () -> Unit,
    onChooseBluetooth: () -> Unit,
    onChooseWifi: () -> Unit,
    onChooseUsb: () -> Unit,
) {
    // The chooser has no state of its own. Each transport button only calls its handler, and the
    // confirm slot is empty, so Close or an outside tap is the only other way out.
    val actionColor = actionColorHex?.let { colorFromHex(it) } ?: ZenvoLorTheme.colors.textPrimary
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = actionColor)
            }
        },
        title = { Text(tr(StringKey.ADAPTER_ADD_MANUALLY_TITLE)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_BLUETOOTH),
                    onClick = onChooseBluetooth,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIFI),
                    onClick = onChooseWifi,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_USB),
                    onClick = onChooseUsb,
                )
            }
        },
    )
}

/**
 * Picker that lists adapter candidates, filterable by transport, plus a manual-add button.
 *
 * When no candidate is visible, [AdapterSetupWizard] is shown in the list.
 */
@Composable
fun AdapterPickerDialog(
    candidates: List<AdapterCandidate>,
    bannerText: String?,
    actionColorHex: String?,
    filterOptions: List<AdapterTransportFilter>,
    /** Identity of the last-used candidate; the row whose identifier AND transportId
     * both match is flagged as the last selection. */
    savedSelectionTransportId: String?,
    savedSelectionIdentifier: String?,
    onSelect: (AdapterCandidate) -> Unit,
    onAddManually: () -> Unit,
    onTest: (AdapterCandidate) -> Unit,
    onSkip: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    transportBadgeLabel: (String) -> String? = { null },
    profileDisplayName: (String) -> String = { it },
    onOpenBluetoothSettings: () -> Unit,
    onOpenWifiSettings: () -> Unit,
    onRescan: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val actionColor = actionColorHex?.let { colorFromHex(it) } ?: colors.textPrimary
    // Holds a position in filterOptions, not a transport id. It starts at the first option and is
    // not reset when the options list changes.
    var selectedFilterIndex by remember { mutableStateOf(0) }
    // getOrNull turns an empty option list or a stale index into a null filter, and the check
    // below lets every candidate through in that case.
    val selectedFilter = filterOptions.getOrNull(selectedFilterIndex)?.transportId
    // Candidates are filtered again on each recomposition. For example, with options for Bluetooth
    // and Wi‑Fi and index 1 selected, only candidates whose transportId equals the Wi‑Fi option's
    // transportId remain.
    val visibleCandidates = candidates.filter { candidate ->
        selectedFilter == null || candidate.transportId == selectedFilter
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (onSkip != null) {
                // A Skip button appears only when the caller passes onSkip; otherwise the confirm
                // slot renders nothing.
                TextButton(onClick = onSkip) {
                    Text(tr(StringKey.ADAPTER_SKIP_BUTTON), color = actionColor)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = actionColor)
            }
        },
        title = {},
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (bannerText != null) {
                    Text(bannerText)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The filter tabs are plain clickable texts. The selected tab is marked by
                    // square brackets and the primary colour instead of a separate widget.
                    filterOptions.forEachIndexed { index, option ->
                        val label = if (index == selectedFilterIndex) {
                            "[${option.label}]"
                        } else {
                            option.label
                        }
                        Text(
                            label,
                            color = if (index == selectedFilterIndex) {
                                colors.textPrimary
                            } else {
                                colors.textMuted
                            },
                            style = typography.label,
                            modifier = Modifier.clickable {
                                selectedFilterIndex = index
                            },
                        )
                    }
                }
                // The wizard appears only when the filtered list is empty. A filter that excludes
                // every candidate therefore shows it too, even when other transports have
                // candidates.
                if (visibleCandidates.isEmpty()) {
                    AdapterSetupWizard(
                        onOpenBluetoothSettings = onOpenBluetoothSettings,
                        onOpenWifiSettings = onOpenWifiSettings,
                        onEnterManually = onAddManually,
                        onRescan = onRescan,
                    )
                }
                visibleCandidates.forEach { candidate ->
                    val isLastSelection =
                        candidate.transportId == savedSelectionTransportId &&
                            candidate.identifier == savedSelectionIdentifier
                    if (isLastSelection) {
                        Text(
                            tr(StringKey.ADAPTER_LAST_USED),
                            color = colors.textMuted,
                            style = typography.label,
                        )
                    }
                    // Cached per handler and candidate, so each row gets the same click lambdas
                    // across recompositions until either of those changes.
                    val rememberedSelect = remember(onSelect, candidate) { { onSelect(candidate) } }
                    val rememberedTest = remember(onTest, candidate) { { onTest(candidate) } }
                    AdapterCandidateRow(
                        candidate = candidate,
                        onClick = rememberedSelect,
                        onTest = rememberedTest,
                        transportBadgeLabel = transportBadgeLabel,
                        profileDisplayName = profileDisplayName,
                    )
                }
                // Shown whether or not there are candidates, so manual entry stays reachable
                // beside the wizard's own enter-manually button.
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_ADD_MANUALLY_BUTTON),
                    onClick = onAddManually,
                )
            }
        },
    )
}

/**
 * Dialog for typing a custom Wi‑Fi endpoint, pre-filled with the given endpoint or the
 * default adapter address.
 */
@Composable
fun CustomWifiEndpointDialog(
    initialEndpoint: String?,
    actionColorHex: String?,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    onOpenWifiSettings: (() -> Unit)? = null,
    bannerText: String? = null,
) {
    val colors = ZenvoLorTheme.colors
    val actionColor = actionColorHex?.let { colorFromHex(it) } ?: colors.textPrimary
    // Fall back to the default adapter address when the caller has no saved endpoint.
    var endpointText by remember(initialEndpoint) {
        // Keyed on initialEndpoint, so a different initial value from the caller replaces whatever
        // the user had typed.
        mutableStateOf(initialEndpoint ?: "192.168.0.10:35000")
    }

    // Save passes the text exactly as typed, without trimming or parsing. Close calls onBack when
    // one is supplied and onDismiss only when onBack is null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(endpointText) }) {
                Text(tr(StringKey.COMMON_SAVE), color = actionColor)
            }
        },
        dismissButton = {
            TextButton(onClick = { onBack?.invoke() ?: onDismiss() }) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = actionColor)
            }
        },
        title = { Text(tr(StringKey.ADAPTER_CUSTOM_WIFI_ENDPOINT_TITLE)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(tr(StringKey.ADAPTER_WIZARD_WIFI_STEPS), color = colors.textMuted)
                OutlinedTextField(
                    value = endpointText,
                    onValueChange = { endpointText = it },
                    label = { Text(tr(StringKey.ADAPTER_HOST_PORT_LABEL)) },
                    singleLine = true,
                )
                if (bannerText != null) {
                    Text(bannerText)
                }
                // The Wi‑Fi settings shortcut appears only when the caller provides a handler for
                // it.
                if (onOpenWifiSettings != null) {
                    QuietActionButton(
                        label = tr(StringKey.ADAPTER_WIZARD_OPEN_WIFI_SETTINGS),
                        onClick = onOpenWifiSettings,
                    )
                }
            }
        },
    )
}

/** Manual Bluetooth entry: two text fields plus a link choice (auto, classic or BLE). */
@Composable
fun ManualBluetoothDialog(
    actionColorHex: String?,
    onDismiss: () -> Unit,
    onSave: (address: String, name: String, link: BluetoothLink) -> Unit,
    onOpenBluetoothSettings: () -> Unit,
) {
    val actionColor = actionColorHex?.let { colorFromHex(it) } ?: ZenvoLorTheme.colors.textPrimary
    var address by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Index into links below: 0 is auto, 1 is forced classic, 2 is forced BLE. Auto is the
    // default.
    var linkIndex by remember { mutableStateOf(0) }
    // The order of this list must match the index mapping in the Save handler. Reordering it would
    // save a different link than the one displayed as selected.
    val links = listOf(
        tr(StringKey.ADAPTER_LINK_AUTO),
        tr(StringKey.ADAPTER_LINK_FORCE_CLASSIC),
        tr(StringKey.ADAPTER_LINK_FORCE_BLE),
    )
    val selectedSuffix = tr(StringKey.ADAPTER_SELECTED_SUFFIX)
    // Save trims both fields and performs no other checks here, so an empty address or name
    // reaches onSave as an empty string.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val link = when (linkIndex) {
                    // Index 1 maps to CLASSIC and 2 to LE. Index 0, and any other value, maps to
                    // UNKNOWN, which is what the auto choice saves.
                    1 -> BluetoothLink.CLASSIC
                    2 -> BluetoothLink.LE
                    else -> BluetoothLink.UNKNOWN
                }
                onSave(address.trim(), name.trim(), link)
            }) {
                Text(tr(StringKey.COMMON_SAVE), color = actionColor)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = actionColor)
            }
        },
        title = { Text(tr(StringKey.ADAPTER_ADD_BLUETOOTH_TITLE)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    label = { Text(tr(StringKey.ADAPTER_MAC_ADDRESS_LABEL)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(tr(StringKey.ADAPTER_NAME_OPTIONAL_LABEL)) },
                    singleLine = true,
                )
                Text(tr(StringKey.ADAPTER_LINK_LABEL))
                links.forEachIndexed { index, label ->
                    val displayLabel = if (index == linkIndex) {
                        "$label $selectedSuffix"
                    } else {
                        label
                    }
                    // The selection is shown by appending the translated suffix to the label. For
                    // example, with index 1 chosen, only the forced-classic label carries the
                    // suffix.
                    QuietActionButton(label = displayLabel, onClick = { linkIndex = index })
                }
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_OPEN_BLUETOOTH_SETTINGS_BUTTON),
                    onClick = onOpenBluetoothSettings,
                )
            }
        },
    )
}

/**
 * Manual USB setup: the user picks one device name, one driver and one baud rate, each by index,
 * and Save passes the three chosen values to onSave. All three indices start at 0, so the first
 * entry of each list is preselected.
 */
@Composable
fun ManualUsbDialog(
    deviceNames: List<String>,
    drivers: List<String>,
    actionColorHex: String?,
    onDismiss: () -> Unit,
    onSave: (deviceName: String, driver: String, baud: Int) -> Unit,
) {
    val actionColor = actionColorHex?.let { colorFromHex(it) } ?: ZenvoLorTheme.colors.textPrimary
    // The first rate in this list is the default, because baudIdx starts at 0.
    val bauds = listOf(38400, 115200, 9600, 57600)
    var deviceIdx by remember { mutableStateOf(0) }
    var driverIdx by remember { mutableStateOf(0) }
    var baudIdx by remember { mutableStateOf(0) }
    val selectedSuffix = tr(StringKey.ADAPTER_SELECTED_SUFFIX)
    // Save is enabled only when both lists are non-empty, which keeps the index-0 defaults inside
    // range when it is pressed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        deviceNames[deviceIdx],
                        drivers[driverIdx],
                        bauds[baudIdx],
                    )
                },
                enabled = deviceNames.isNotEmpty() && drivers.isNotEmpty(),
            ) {
                Text(tr(StringKey.COMMON_SAVE), color = actionColor)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = actionColor)
            }
        },
        title = { Text(tr(StringKey.ADAPTER_FORCE_USB_DRIVER_TITLE)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With no devices, the driver and baud choices are hidden as well, and only the
                // message is shown.
                if (deviceNames.isEmpty()) {
                    Text(tr(StringKey.ADAPTER_NO_USB_DEVICE_TEXT))
                } else {
                    Text(tr(StringKey.ADAPTER_DEVICE_LABEL))
                    deviceNames.forEachIndexed { index, name ->
                        val label = if (index == deviceIdx) {
                            "$name $selectedSuffix"
                        } else {
                            name
                        }
                        QuietActionButton(
                            label = label,
                            onClick = { deviceIdx = index },
                        )
                    }
                    Text(tr(StringKey.ADAPTER_CHIPSET_LABEL))
                    drivers.forEachIndexed { index, driver ->
                        val label = if (index == driverIdx) {
                            "$driver $selectedSuffix"
                        } else {
                            driver
                        }
                        QuietActionButton(
                            label = label,
                            onClick = { driverIdx = index },
                        )
                    }
                    Text(tr(StringKey.ADAPTER_BAUD_LABEL))
                    bauds.forEachIndexed { index, baud ->
                        val label = if (index == baudIdx) {
                            "$baud $selectedSuffix"
                        } else {
                            baud.toString()
                        }
                        QuietActionButton(
                            label = label,
                            onClick = { baudIdx = index },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Inline Bluetooth / Wi‑Fi / USB wizard shown inside [AdapterPickerDialog] when no
 * candidate is visible. "Enter manually" calls the same handler as the picker's
 * manual-add button.
 */
@Composable
private fun AdapterSetupWizard(
    onOpenBluetoothSettings: () -> Unit,
    onOpenWifiSettings: () -> Unit,
    onEnterManually: () -> Unit,
    onRescan: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    // Null shows the transport choice; "BT", "WIFI" and "USB" show that transport's steps. This
    // state is lost whenever the wizard leaves the picker, for example once a candidate becomes
    // visible.
    var selected by remember { mutableStateOf<String?>(null) }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(tr(StringKey.ADAPTER_WIZARD_INTRO), color = colors.textPrimary)
        // Each transport branch ends with a Back button that resets selected to null and returns
        // to the three transport buttons.
        when (selected) {
            null -> {
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_BLUETOOTH),
                    onClick = { selected = "BT" },
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIFI),
                    onClick = { selected = "WIFI" },
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_USB),
                    onClick = { selected = "USB" },
                )
            }
            "BT" -> {
                Text(tr(StringKey.ADAPTER_WIZARD_BT_STEPS), color = colors.textMuted)
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_OPEN_BLUETOOTH_SETTINGS_BUTTON),
                    onClick = onOpenBluetoothSettings,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_RESCAN),
                    onClick = onRescan,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_ENTER_MANUALLY),
                    onClick = onEnterManually,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_BACK),
                    onClick = { selected = null },
                )
            }
            "WIFI" -> {
                Text(tr(StringKey.ADAPTER_WIZARD_WIFI_STEPS), color = colors.textMuted)
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_OPEN_WIFI_SETTINGS),
                    onClick = onOpenWifiSettings,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_RESCAN),
                    onClick = onRescan,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_ENTER_MANUALLY),
                    onClick = onEnterManually,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_BACK),
                    onClick = { selected = null },
                )
            }
            "USB" -> {
                // The USB branch has no settings shortcut, only rescan, manual entry and back.
                Text(tr(StringKey.ADAPTER_WIZARD_USB_STEPS), color = colors.textMuted)
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_RESCAN),
                    onClick = onRescan,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_ENTER_MANUALLY),
                    onClick = onEnterManually,
                )
                QuietActionButton(
                    label = tr(StringKey.ADAPTER_WIZARD_BACK),
                    onClick = { selected = null },
                )
            }
        }
    }
}

@Composable
private fun AdapterCandidateRow(
    candidate: AdapterCandidate,
    onClick: () -> Unit,
    onTest: () -> Unit,
    transportBadgeLabel: (String) -> String?,
    profileDisplayName: (String) -> String,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // The whole card is clickable and selects the candidate. The Test button inside it calls the
    // separate onTest handler.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, colors.divider), RoundedCornerShape(4.dp))
            .clickable { onClick() }
            .padding(spacing.sm),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-filling weight lets a long name shrink so the badge beside it stays visible,
            // while a short name takes only its own width.
            Text(
                text = candidate.displayName,
                modifier = Modifier.weight(1f, fill = false),
                color = colors.textPrimary,
                style = typography.body,
            )
            // The badge row is skipped when transportBadgeLabel returns null, which the picker's
            // default lambda does for every transport.
            transportBadgeLabel(candidate.transportId)?.let { label ->
                Text(label, color = colors.textPrimary, style = typography.label)
            }
        }
        Text(
            text = candidate.subtitle,
            color = colors.textMuted,
            style = typography.small,
        )
        // Combines the translated prefix, the profile name resolved through profileDisplayName
        // (the picker's default returns the id unchanged) and the name of the candidate's
        // confidence value.
        Text(
            text = "${tr(StringKey.ADAPTER_PROFILE_PREFIX)} ${profileDisplayName(candidate.profileId)} / ${candidate.confidence.name}",
            color = colors.textMuted,
            style = typography.small,
        )
        // Shown only when a previous probe exists. Success shows the OK text; failure shows the
        // name of the probe's stage.
        candidate.lastProbe?.let { probe ->
            val text = if (probe.success) {
                "${tr(StringKey.ADAPTER_LAST_TEST_PREFIX)} ${tr(StringKey.ADAPTER_LAST_TEST_OK)}"
            } else {
                "${tr(StringKey.ADAPTER_LAST_TEST_PREFIX)} ${probe.stage.name}"
            }
            Text(text, color = colors.textMuted, style = typography.small)
        }
        TextButton(onClick = onTest) {
            Text(
                tr(StringKey.ADAPTER_TEST_BUTTON),
                color = colors.textPrimary,
            )
        }
    }
}
