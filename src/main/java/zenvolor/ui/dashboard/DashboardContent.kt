/*
 * Draws the main dashboard as one vertically scrolling column of panels: a header with connection
 * status and settings, adapter status with voltages and adapter or simulation actions, a garage
 * tile, function shortcuts, live sensor rows with drive-log controls, stored diagnostic codes,
 * likely-fix items and the app version. All data arrives as parameters and every user action
 * leaves through a callback. The only local state is three remembered row indices: the expanded
 * row, the row being dragged and the row awaiting removal confirmation. Row indices handed to
 * callbacks are positions in dashboardState.liveRows, even while unsupported rows are hidden. The
 * drive-log vehicle prompt and the remove confirmation are drawn over the column. The private
 * helpers draw the voltage readouts and the drive-log header button, and apply window-inset
 * padding with a trimmed top inset.
 */
package zenvolor.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zenvolor.ui.components.QuietActionButton
import zenvolor.ui.components.SectionPanel
import zenvolor.ui.components.TripleActionTile
import zenvolor.ui.drive.DriveLogPhase
import zenvolor.ui.drive.DriveLogUiState
import zenvolor.ui.drive.DriveLogVehicleInfo
import zenvolor.ui.drive.DriveLogVehiclePromptDialog
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.entitlement.paidTierLabel
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.DashboardState
import zenvolor.ui.state.PidGraphPoint
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.ui.vin.VinAutofillViewState
import kotlin.math.roundToInt

/**
 * Null callbacks change the layout in specific ways. A null onChangeAdapter hides the
 * adapter-count line, and a null onMarkDriveLogEvent hides MARK EVENT. A null onDriveLogAction
 * disables the drive-log header button. Null onPidRowNameTap or onReorderPidRows turn the edit,
 * add or reorder gesture into a no-op through safe calls. Plus access separately decides whether
 * removal, drag handles and the add-sensor button exist at all.
 */
@Composable
fun DashboardContent(
    dashboardState: DashboardState,
    modifier: Modifier = Modifier,
    contentInsets: WindowInsets = WindowInsets.safeDrawing,
    commercialAccess: CommercialAccessPresentation = CommercialAccessPresentation(),
    offlineSimulationEnabled: Boolean,
    adapterDiscoveryComplete: Boolean,
    needsBluetoothPermission: Boolean,
    detectedAdapterCount: Int,
    adapterTransportLabel: String?,
    adapterVoltage: String?,
    vehicleVoltage: String?,
    graphSeriesByCommand: Map<String, List<PidGraphPoint>>,
    graphColor: Color,
    shiftLightEnabled: Boolean,
    hideUnsupported: Boolean,
    unsupportedCommands: Set<String>,
    assignableSensorCount: Int,
    appVersionName: String,
    garageTitle: String,
    garageMetaLine: String?,
    likelyFixItems: List<LikelyFixUiItem> = emptyList(),
    driveLogUiState: DriveLogUiState = DriveLogUiState.idle(),
    driveLogVehicleInfo: DriveLogVehicleInfo = DriveLogVehicleInfo(),
    onDriveLogAction: (() -> Unit)? = null,
    onMarkDriveLogEvent: (() -> Unit)? = null,
    onDriveLogVehicleInfoChange: (DriveLogVehicleInfo) -> Unit,
    onDriveLogPromptConfirm: (DriveLogVehicleInfo) -> Unit,
    onDriveLogPromptDismiss: () -> Unit,
    driveLogAutofillState: VinAutofillViewState? = null,
    onDriveLogAttemptAutofill: () -> Unit,
    onDriveLogAutofillConfirm: () -> Unit,
    onDriveLogAutofillDiscard: () -> Unit,
    onShareDriveLog: (() -> Unit)? = null,
    onOpenGarage: () -> Unit,
    onAdapterAction: (() -> Unit)?,
    onChangeAdapter: (() -> Unit)?,
    onToggleOfflineSimulation: (() -> Unit)?,
    onOpenBtSettings: (() -> Unit)?,
    onOpenWifiSettings: (() -> Unit)?,
    onOpenClusterMode: (() -> Unit)?,
    onOpenModules: () -> Unit,
    onOpenServiceFunctions: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenBuildInfo: () -> Unit,
    onReportIssue: () -> Unit,
    onDiagnosticAction: (() -> Unit)? = null,
    onPidRowNameTap: ((rowIndex: Int) -> Unit)?,
    onRemovePidRow: ((rowIndex: Int) -> Unit)?,
    onReorderPidRows: ((fromIndex: Int, toIndex: Int) -> Unit)?,
    onRestoreUnsupported: (String) -> Unit,
) {
    // Theme colors, typography and spacing are read once into short aliases that every section
    // below uses.
    val c = ZenvoLorTheme.colors
    val t = ZenvoLorTheme.typography
    val s = ZenvoLorTheme.spacing
    // plusAccess supplies the badge and locked flag for the Modules and Service Functions buttons
    // and the badge on the drive-log label. liveAccess supplies the same for the likely-fix panel.
    // The removal, drag and add-sensor features check commercialAccess.plusAllowed directly
    // instead.
    val plusAccess = commercialAccess.plusFeature(tr(StringKey.SETTINGS_PLUS))
    val liveAccess = commercialAccess.liveFeature("LIVE")

    // Index of the single expanded live row, or null when none is expanded. Tapping the expanded
    // row again collapses it, and starting any drag clears it.
    val selectedLiveRowIndex = remember { mutableStateOf<Int?>(null) }
    // Index of the row whose handle is being dragged. That row is dimmed to 0.4 alpha until the
    // drag ends or is cancelled, which sets this back to null.
    val liveRowReorderActive = remember { mutableStateOf<Int?>(null) }
    // Index of the row awaiting removal confirmation. A non-null value shows the AlertDialog at
    // the end of the outer Box, and every way out of that dialog resets it to null.
    val pendingRemoveIndex = remember { mutableStateOf<Int?>(null) }

    // The outer Box stacks the scrolling column under the two dialogs. It fills the background
    // edge to edge because the inset padding is applied only to the inner column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(c.bg),
    ) {
        // Inset padding comes before verticalScroll, so the insets stay outside the scrolling
        // area. The s.md padding comes after it and so scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .zenvoLorMainWindowInsetsPadding(contentInsets)
                .verticalScroll(rememberScrollState())
                .padding(s.md),
            verticalArrangement = Arrangement.spacedBy(s.md),
        ) {
            // The title, the status pill and the settings button are all aligned within one Box
            // instead of a Row. They are placed independently, so a wide title can overlap the
            // centered pill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                Text(
                    modifier = Modifier.align(Alignment.CenterStart),
                    text = "ZENVOLOR",
                    style = t.h1,
                    color = c.textPrimary,
                )
                Box(modifier = Modifier.align(Alignment.Center)) {
                    // The pill is centered on the full header width, not on the space left between
                    // the title and the gear.
                    ConnectionPill(status = dashboardState.connectionStatus)
                }
                // A 48dp square touch target around the gear glyph, tagged with SettingsButtonTag
                // so tests can find it.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(48.dp)
                        .testTag(SettingsButtonTag)
                        .clickable(onClick = onOpenSettings),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "\u2699", style = t.display, color = c.textPrimary)
                }
            }

            SectionPanel(title = tr(StringKey.DASHBOARD_ADAPTER_STATUS)) {
                // The adapter name, transport badge, summary and both voltages appear only once
                // discovery has completed. Before that, only the discovering message from the
                // when-block below is shown.
                if (adapterDiscoveryComplete) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(s.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight with fill = false lets a long adapter name shrink to leave room
                        // for the badge without stretching a short name.
                        Text(
                            modifier = Modifier.weight(1f, fill = false),
                            text = dashboardState.adapterName,
                            style = t.h2,
                            color = c.textPrimary,
                        )
                        if (adapterTransportLabel != null) {
                            TransportBadge(label = adapterTransportLabel)
                        }
                    }
                    Text(
                        text = dashboardState.adapterSummary,
                        style = t.small,
                        color = c.textMuted,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(s.md),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Equal weights split the row width evenly between the adapter and vehicle
                        // readouts.
                        VoltageReadout(
                            label = "ADAPTER VOLTAGE",
                            value = adapterVoltage,
                            modifier = Modifier.weight(1f),
                        )
                        VoltageReadout(
                            label = "VEHICLE VOLTAGE",
                            value = vehicleVoltage,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // This check runs independently of the when-block below. It needs at least two
                // detected adapters and a change callback, and then produces text such as "3
                // <found> · <change>".
                if (detectedAdapterCount > 1 && onChangeAdapter != null) {
                    Text(
                        modifier = Modifier.clickable(onClick = onChangeAdapter),
                        text = "$detectedAdapterCount ${tr(StringKey.DASHBOARD_FOUND)} · ${tr(StringKey.MODULES_CHANGE_LABEL)}",
                        style = t.label,
                        color = c.textMuted,
                    )
                }
                when {
                    // Only the first matching branch renders. For example, with discovery
                    // complete, no permission needed and zero adapters, the third branch shows the
                    // three-way tile.
                    !adapterDiscoveryComplete -> {
                        Text(
                            text = tr(StringKey.DASHBOARD_DISCOVERING_CONNECTED_DEVICES),
                            style = t.label,
                            color = c.textMuted,
                        )
                    }
                    // The permission branch is checked before the adapter count, so a missing
                    // Bluetooth permission shows the adapter action even when no adapters were
                    // found. Nothing renders here if adapterActionLabel is null.
                    needsBluetoothPermission -> {
                        dashboardState.adapterActionLabel?.let { label ->
                            QuietActionButton(
                                label = localizedDashboardActionLabel(label),
                                onClick = onAdapterAction,
                            )
                        }
                    }
                    // Labels and callbacks are paired by position: Bluetooth settings, Wi-Fi
                    // settings, then the simulation toggle. The third label switches between start
                    // and stop with offlineSimulationEnabled.
                    detectedAdapterCount == 0 -> {
                        TripleActionTile(
                            listOf(
                                tr(StringKey.DASHBOARD_BT_SETTINGS),
                                tr(StringKey.DASHBOARD_WIFI_SETTINGS),
                                tr(if (offlineSimulationEnabled) StringKey.DASHBOARD_STOP_SIM else StringKey.DASHBOARD_START_SIM),
                            ),
                            listOf(onOpenBtSettings, onOpenWifiSettings, onToggleOfflineSimulation),
                        )
                    }
                    else -> {
                        // With adapters present, an optional adapter action is followed by the
                        // offline simulation toggle, whose label flips with
                        // offlineSimulationEnabled.
                        dashboardState.adapterActionLabel?.let { label ->
                            QuietActionButton(
                                label = localizedDashboardActionLabel(label),
                                onClick = onAdapterAction,
                            )
                        }
                        QuietActionButton(
                            label = tr(if (offlineSimulationEnabled) StringKey.DASHBOARD_STOP_OFFLINE_SIM else StringKey.DASHBOARD_START_OFFLINE_SIM),
                            onClick = onToggleOfflineSimulation,
                        )
                    }
                }
            }

            GarageTile(
                title = garageTitle,
                metaLine = garageMetaLine,
                onClick = onOpenGarage,
            )

            // Modules and Service Functions both take the Plus badge and locked flag. The gauge
            // cluster button takes neither.
            SectionPanel(title = tr(StringKey.DASHBOARD_FUNCTIONS)) {
                QuietActionButton(
                    label = tr(StringKey.DASHBOARD_GAUGE_CLUSTER),
                    onClick = onOpenClusterMode,
                )
                QuietActionButton(
                    label = tr(StringKey.MODULES_TITLE),
                    badge = plusAccess.badge,
                    locked = plusAccess.locked,
                    onClick = onOpenModules,
                )
                QuietActionButton(
                    label = tr(StringKey.DASHBOARD_SERVICE_FUNCTIONS),
                    badge = plusAccess.badge,
                    locked = plusAccess.locked,
                    onClick = onOpenServiceFunctions,
                )
            }

            // The header button appears only when the drive log has an action label, combined with
            // the Plus badge through paidTierLabel. It is enabled only when onDriveLogAction is
            // non-null and the phase is IDLE, RECORDING, SAVED or ERROR, so it is disabled in any
            // other phase, including PROMPT.
            SectionPanel(
                title = tr(StringKey.DASHBOARD_LIVE_DATA),
                headerAction = {
                    driveLogUiState.actionLabel?.let { actionLabel ->
                        DriveLogHeaderButton(
                            label = paidTierLabel(actionLabel, plusAccess.badge),
                            enabled = onDriveLogAction != null &&
                                driveLogUiState.phase in setOf(
                                    DriveLogPhase.IDLE,
                                    DriveLogPhase.RECORDING,
                                    DriveLogPhase.SAVED,
                                    DriveLogPhase.ERROR,
                                ),
                            onClick = onDriveLogAction,
                        )
                    }
                },
            ) {
                // The sample counter appears only while recording and only after at least one
                // sample, so a recording with zero samples shows no count.
                if (
                    driveLogUiState.phase == DriveLogPhase.RECORDING &&
                    driveLogUiState.sampleCount > 0L
                ) {
                    Text(
                        text = "${tr(StringKey.DASHBOARD_DRIVE_LOG_SAMPLES_PREFIX)} ${driveLogUiState.sampleCount}",
                        style = t.small,
                        color = c.textMuted,
                    )
                }
                // MARK EVENT appears only while recording and only when a callback is supplied.
                if (
                    driveLogUiState.phase == DriveLogPhase.RECORDING &&
                    onMarkDriveLogEvent != null
                ) {
                    QuietActionButton(
                        label = "MARK EVENT",
                        onClick = onMarkDriveLogEvent,
                    )
                }
                // The saved path, share button and message below each render only when their
                // drive-log field is non-null.
                driveLogUiState.savedPath?.let { path ->
                    Text(
                        text = "${tr(StringKey.DASHBOARD_SAVED_PREFIX)} $path",
                        style = t.small,
                        color = c.textMuted,
                    )
                }
                driveLogUiState.shareActionLabel?.let { label ->
                    QuietActionButton(
                        label = label,
                        onClick = onShareDriveLog,
                    )
                }
                driveLogUiState.message?.let { message ->
                    Text(text = message, style = t.small, color = c.textMuted)
                }

                // index is the position in the full liveRows list, and hidden rows are skipped
                // without renumbering. With row 2 hidden, the visible rows keep indices 0, 1 and
                // 3, and every callback below receives those original indices.
                dashboardState.liveRows.forEachIndexed { index, row ->
                    if (!hideUnsupported || row.command !in unsupportedCommands) {
                        // The Box lets the drag handle sit on top of the PidRow, and it dims the
                        // row being dragged.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .alpha(if (liveRowReorderActive.value == index) 0.4f else 1f),
                        ) {
                            // The graph series is looked up by the row's command, with an empty
                            // list when none exists. onTap toggles this row's expansion, and
                            // onEditSensor forwards the same index. onRemoveTile only opens the
                            // confirmation dialog and never removes the row directly.
                            PidRow(
                                pid = row,
                                graphSeries = graphSeriesByCommand[row.command] ?: emptyList(),
                                graphColor = graphColor,
                                shiftLightEnabled = shiftLightEnabled,
                                isExpanded = selectedLiveRowIndex.value == index,
                                onTap = {
                                    selectedLiveRowIndex.value =
                                        if (selectedLiveRowIndex.value == index) null else index
                                },
                                onEditSensor = { onPidRowNameTap?.invoke(index) },
                                onRemoveTile = if (commercialAccess.plusAllowed) {
                                    { pendingRemoveIndex.value = index }
                                } else {
                                    // Without Plus access, no remove action is passed to the row.
                                    null
                                },
                            )
                            // The handle exists only with Plus access. It is a 48dp empty Box at
                            // the row's end, drawn over the PidRow. pointerInput is keyed on index
                            // and row count, so the gesture detector restarts with a fresh
                            // captured index when rows move or the count changes.
                            if (commercialAccess.plusAllowed) {
                                // Drag handle: vertical drag moves the row by whole handle heights.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.CenterEnd)
                                        .size(48.dp)
                                        .pointerInput(index, dashboardState.liveRows.size) {
                                            // This accumulates raw vertical pixel deltas. It lives
                                            // for the whole pointerInput block, across gestures,
                                            // so onDragStart must reset it each time.
                                            var dragOffset = 0f
                                            // At the end of a drag, the target is index plus
                                            // dragOffset divided by the handle height in pixels,
                                            // rounded and clamped to 0..lastIndex. For example,
                                            // with a 144px handle, dragging row 1 down by 300px
                                            // gives 2.08, which rounds to 2 for a target of 3.
                                            // With only three rows, that is clamped to 2. A drag
                                            // of -60px gives -0.42, which rounds to 0, so nothing
                                            // is reordered.
                                            detectVerticalDragGestures(
                                                onDragStart = {
                                                    dragOffset = 0f
                                                    liveRowReorderActive.value = index
                                                    selectedLiveRowIndex.value = null
                                                },
                                                onDragEnd = {
                                                    val step = size.height.toFloat()
                                                    val lastIndex = dashboardState.liveRows.lastIndex.coerceAtLeast(0)
                                                    val target = if (step > 0f) {
                                                        (index + (dragOffset / step).roundToInt()).coerceIn(0, lastIndex)
                                                    } else {
                                                        // A zero-height handle would make the division
                                                        // meaningless, so the row stays where it is.
                                                        index
                                                    }
                                                    liveRowReorderActive.value = null
                                                    if (target != index) {
                                                        // Dimming is cleared before the callback runs. The
                                                        // callback fires only for a real move, and a
                                                        // cancelled drag only clears the dimming.
                                                        onReorderPidRows?.invoke(index, target)
                                                    }
                                                },
                                                onDragCancel = { liveRowReorderActive.value = null },
                                                onVerticalDrag = { change, dragAmount ->
                                                    change.consume()
                                                    dragOffset += dragAmount
                                                },
                                            )
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {}
                            }
                        }
                    }
                }

                // This needs Plus access and fewer rows than assignable sensors. It passes
                // liveRows.size as the index, which is the next free slot: with 4 rows and 6
                // assignable, the callback receives 4.
                if (
                    commercialAccess.plusAllowed &&
                    dashboardState.liveRows.size < assignableSensorCount
                ) {
                    QuietActionButton(
                        label = tr(StringKey.DASHBOARD_ADD_SENSOR),
                        onClick = { onPidRowNameTap?.invoke(dashboardState.liveRows.size) },
                    )
                }

                if (hideUnsupported) {
                    // The tile receives only the rows whose command is unsupported. A restore
                    // forwards that command string, not a row index.
                    UnsupportedSensorTile(
                        hiddenRows = dashboardState.liveRows.filter { it.command in unsupportedCommands },
                        onRestore = { cmd -> onRestoreUnsupported(cmd) },
                    )
                }
            }

            // Stored codes read at connect, and their clear (enabled while codes are stored).
            SectionPanel(title = dashboardState.diagnosticTitle) {
                // The title, summary and action label all come from dashboardState. The action
                // uses onDiagnosticAction, which is null by default.
                Text(text = dashboardState.diagnosticSummary, style = t.small, color = c.textMuted)
                QuietActionButton(label = dashboardState.diagnosticActionLabel, onClick = onDiagnosticAction)
            }

            // The whole panel is omitted when there are no likely-fix items.
            if (likelyFixItems.isNotEmpty()) {
                SectionPanel(
                    title = paidTierLabel(
                        tr(StringKey.DASHBOARD_LIKELY_FIX_RECOMMENDATIONS),
                        liveAccess.badge,
                    ),
                ) {
                    // The locked or available wording becomes the badge's accessibility state
                    // description, so screen readers hear more than the badge text.
                    val accessStatus = tr(
                        if (liveAccess.locked) StringKey.ACCESS_LOCKED else StringKey.ACCESS_AVAILABLE,
                    )
                    // The badge is tagged for tests and is muted when locked, otherwise drawn in
                    // the stored color.
                    Text(
                        modifier = Modifier
                            .testTag("dashboard-live-access")
                            .semantics { stateDescription = accessStatus },
                        text = liveAccess.badge,
                        color = if (liveAccess.locked) c.textMuted else c.stored,
                    )
                    // Each item shows its DTC code as a heading with its summary underneath, in
                    // list order.
                    likelyFixItems.forEach { item ->
                        Text(text = item.dtcCode, style = t.h2, color = c.textPrimary)
                        Text(text = item.summary, style = t.small, color = c.textMuted)
                    }
                }
            }

            SectionPanel(title = tr(StringKey.DASHBOARD_APP_VERSION)) {
                // The version name is shown with a "v" prefix, so "2.1" displays as "v2.1".
                Text(text = "v$appVersionName", style = t.h2, color = c.textPrimary)
                QuietActionButton(
                    label = tr(StringKey.DASHBOARD_APP_INFO),
                    onClick = onOpenBuildInfo,
                )
            }
            // Adds 4dp beyond the column's s.md spacing before the report-issue button.
            Spacer(modifier = Modifier.height(4.dp))
            QuietActionButton(label = tr(StringKey.DASHBOARD_REPORT_ISSUE), onClick = onReportIssue)
        }

        // The vehicle prompt appears only in the PROMPT phase and is drawn over the scrolling
        // column. The drive-log header button is disabled during this phase.
        if (driveLogUiState.phase == DriveLogPhase.PROMPT) {
            DriveLogVehiclePromptDialog(
                info = driveLogVehicleInfo,
                onVehicleInfoChange = onDriveLogVehicleInfoChange,
                onConfirm = onDriveLogPromptConfirm,
                onDismiss = onDriveLogPromptDismiss,
                autofillState = driveLogAutofillState,
                onAttemptAutofill = onDriveLogAttemptAutofill,
                onAutofillConfirm = onDriveLogAutofillConfirm,
                onAutofillDiscard = onDriveLogAutofillDiscard,
            )
        }

        // The sensor name is read with getOrNull, so an index no longer present in liveRows falls
        // back to the generic "this sensor" wording instead of failing.
        pendingRemoveIndex.value?.let { index ->
            AlertDialog(
                onDismissRequest = { pendingRemoveIndex.value = null },
                title = {
                    Text(text = tr(StringKey.DASHBOARD_REMOVE_BUTTON))
                },
                text = {
                    Text(
                        text = "${tr(StringKey.DASHBOARD_REMOVE_SENSOR_PREFIX)} ${dashboardState.liveRows.getOrNull(index)?.name ?: tr(StringKey.DASHBOARD_THIS_SENSOR)} ${tr(StringKey.DASHBOARD_REMOVE_SENSOR_SUFFIX)}",
                        style = t.small,
                        color = c.textMuted,
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        onRemovePidRow?.invoke(index)
                        pendingRemoveIndex.value = null
                    }) {
                        // Confirming calls the removal callback and then closes the dialog. If
                        // onRemovePidRow is null, confirming only closes it.
                        Text(text = tr(StringKey.DASHBOARD_REMOVE_BUTTON), color = c.active)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingRemoveIndex.value = null }) {
                        // Cancel, like a dismiss request outside the dialog, only clears the
                        // pending index.
                        Text(text = tr(StringKey.COMMON_CANCEL), color = c.textMuted)
                    }
                },
            )
        }
    }
}

/**
 * Shows a muted label above a value in volts: "12.4" becomes "12.4 V", and null becomes "-- V".
 * t.run lets the h2 style be referenced without a prefix.
 */
@Composable
private fun VoltageReadout(
    label: String,
    value: String?,
    modifier: Modifier = Modifier,
) {
    val c = ZenvoLorTheme.colors
    val t = ZenvoLorTheme.typography
    t.run {
        Column(
            modifier = modifier.padding(top = ZenvoLorTheme.spacing.xs),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                style = t.label,
                color = c.textMuted,
            )
            Text(
                text = value?.let { "$it V" } ?: "-- V",
                style = h2,
                color = c.textPrimary,
            )
        }
    }
}

/**
 * The button is at least 92dp wide and 32dp tall. When disabled, the clickable ignores taps and
 * the label switches to the disabled color. The label is kept on one line with no soft wrapping,
 * and a null onClick makes a tap do nothing.
 */
@Composable
private fun DriveLogHeaderButton(
    label: String,
    enabled: Boolean,
    onClick: (() -> Unit)?,
) {
    val c = ZenvoLorTheme.colors
    val t = ZenvoLorTheme.typography
    val s = ZenvoLorTheme.spacing
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier = Modifier
            .widthIn(min = 92.dp)
            .heightIn(min = 32.dp)
            .border(BorderStroke(1.dp, c.divider), shape)
            .background(c.elevated, shape)
            .clickable(enabled = enabled) { onClick?.invoke() }
            .padding(horizontal = s.sm, vertical = s.xs),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = t.label,
            color = if (enabled) c.textPrimary else c.textDisabled,
            textAlign = TextAlign.Center,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * Each side of contentInsets is converted from pixels to dp with the current density, and left and
 * right are resolved for the current layout direction. Start, end and bottom are applied in full.
 * The top is reduced by StatusBarMinimumOverlap and floored at zero: a 24dp top inset becomes 2dp,
 * and a 16dp one becomes 0dp.
 */
@Composable
private fun Modifier.zenvoLorMainWindowInsetsPadding(
    contentInsets: WindowInsets,
): Modifier {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val rawTopInset = with(density) { contentInsets.getTop(density).toDp() }
    val visibleTopInset = (rawTopInset - StatusBarMinimumOverlap)
        .coerceAtLeast(0.dp)
    return this.padding(
        start = with(density) { contentInsets.getLeft(density, layoutDirection).toDp() },
        top = visibleTopInset,
        end = with(density) { contentInsets.getRight(density, layoutDirection).toDp() },
        bottom = with(density) { contentInsets.getBottom(density).toDp() },
    )
}

/**
 * The amount subtracted from the top inset before it is used as padding.
 */
private val StatusBarMinimumOverlap = 22.dp
