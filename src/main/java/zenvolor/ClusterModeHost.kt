/*
 * Holds the cluster feature's UI state and composes the screens that use it. ClusterModeState is
 * remembered once. Its flags decide which of the cluster view, the gauge sheet, the settings
 * dialog and the save/load dialog are composed, and callbacks from those screens write the flags
 * back. The cluster is shown only when its flag is set and the holder has a server. Layout and
 * profile changes go through the store and are then announced with notifyStoredConfigChanged or a
 * slotsRevision bump, so that the page or the remembered profile index reloads.
 */
package zenvolor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.cluster.ClusterConfigStore
import zenvolor.cluster.ClusterConfigTransfer
import zenvolor.cluster.ClusterEntryDestination
import zenvolor.cluster.ClusterServer
import zenvolor.cluster.ClusterServerBridge
import zenvolor.cluster.ClusterServerEntryHost
import zenvolor.cluster.ClusterServerHolder
import zenvolor.cluster.clusterJson
import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.obd.PidCatalogLoader
import zenvolor.ui.cluster.ClusterSnapshotHolder
import zenvolor.ui.cluster.ClusterWebView
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.settings.ClusterGaugeBottomSheet
import zenvolor.ui.settings.ClusterSettingsDialog
import zenvolor.ui.settings.SaveLoadClusterDialog
import zenvolor.ui.settings.SensorOption
import zenvolor.ui.state.PidGraphPoint
import zenvolor.ui.state.UiPreferences
import zenvolor.ui.state.colorFromHex
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.undo.RestoreScope
import zenvolor.undo.UndoManagerHolder

/**
 * The dashboard's GAUGE CLUSTER and the settings' cluster entries: ClusterWebView over the loopback
 * ClusterServer (the holder's server, or one ClusterServerEntryHost starts and retains), and the
 * ClusterSettingsDialog / SaveLoadClusterDialog over ClusterConfigStore and ClusterConfigTransfer.
 */
internal class ClusterModeState {
    /**
     * The host returns true only when this is set and a server is also present.
     */
    val open = mutableStateOf(false)
    /**
     * closeClusterModeWithStatus writes this after the server stops.
     */
    val status = mutableStateOf("")
    /**
     * Passed to the cluster view. ClusterEditModeReset clears it on exit.
     */
    val editModeRequested = mutableStateOf(false)
    /**
     * Set from the entry decision on each open; on exit, onOpenSettings runs if it is true.
     */
    val openSettingsAfterExit = mutableStateOf(false)
    val showSettings = mutableStateOf(false)
    val showSaveLoad = mutableStateOf(false)
    val hudMode = mutableStateOf(false)
    val needlesEnabled = mutableStateOf(false)
    /**
     * Bumped after profile loads, saves, deletes and undos. Its value keys the remembered active
     * profile index.
     */
    val slotsRevision = mutableIntStateOf(0)
    /** The gauge whose ClusterGaugeBottomSheet is open (a long-press on it), and the last pick pushed to the page. */
    val gaugeSheetSlot = mutableStateOf<Int?>(null)
    /**
     * Cleared when a new sheet opens, so a pick from an earlier slot is not sent again with the
     * new one.
     */
    val gaugeAssignment = mutableStateOf<Pair<Int, String>?>(null)

    /**
     * The entry host reuses the holder's server when there is one; otherwise it builds a server
     * over the app's assets and files directory.
     */
    fun openCluster(context: Context, destination: ClusterEntryDestination = ClusterEntryDestination.CLUSTER) {
        // The application context is used, so the server's asset opener does not hold an activity.
        val appContext = context.applicationContext
        val decision = ClusterServerEntryHost<ClusterServerBridge>(
            existingServer = ClusterServerHolder::serverOrNull,
            createServer = {
                ClusterServer(assetOpener = { path -> appContext.assets.open(path) }, configStore = ClusterConfigStore(appContext.filesDir))
            },
            isReady = { it.isReady.value },
            start = { (it as? ClusterServer)?.start() },
            retainNewServer = { ClusterServerHolder.setServer(it as ClusterServer) },
        ).open(destination)
        // Both flags come from the same decision, so a later open overwrites what an earlier one
        // set.
        openSettingsAfterExit.value = decision.shouldOpenSettingsAfterClusterExit
        open.value = decision.shouldOpenTransitionOverlay
    }

    /** EDIT LAYOUT: the cluster in edit mode, back to settings on exit. */
    fun editLayout(context: Context) {
        // Settings closes first, so the cluster replaces it. The SETTINGS destination lets the
        // decision ask for settings to reopen on exit.
        showSettings.value = false
        editModeRequested.value = true
        openCluster(context, ClusterEntryDestination.SETTINGS)
    }
}

/** The page's gauge types that one OBD command feeds (as ClusterFrameBuilder fills the frame). */
private val ClusterGaugeTypes = mapOf(
    "010C" to "rpm", "010D" to "speed", "0105" to "coolant", "012F" to "fuelLevel",
    "0133" to "baro", "015C" to "oilTemp", "0111" to "throttle",
)

/** The sensors a gauge can show, the one the page's last snapshot has in [slot] first (the sheet shows the first). */
private fun clusterSensorOptions(slot: Int): List<SensorOption> {
    // Null when there is no snapshot, the JSON does not parse, slots is missing, the index is out
    // of range, or the entry is not a primitive. runCatching turns each of these into null.
    val current = ClusterSnapshotHolder.snapshot()?.let { snapshot ->
        runCatching { clusterJson.parseToJsonElement(snapshot).jsonObject["slots"]?.jsonArray?.get(slot)?.jsonPrimitive?.content }.getOrNull()
    }
    // Only assignable catalog entries with a gauge type are kept. The sort on a Boolean puts the
    // match first and is stable otherwise; for example, a slot holding "speed" puts 010D first.
    return PidCatalogLoader.getAssignable().filter { it.command in ClusterGaugeTypes }
        .map { SensorOption(command = it.command, name = it.name, unit = it.unit) }
        .sortedByDescending { ClusterGaugeTypes[it.command] == current }
}

/**
 * No remember keys, so one state object lives for as long as the caller stays in composition.
 */
@Composable
internal fun rememberClusterMode(): ClusterModeState = remember { ClusterModeState() }

/**
 * Shows the cluster while it is open (returns true: it takes the whole window) and the cluster
 * dialogs whenever they are open.
 */
@Composable
internal fun ClusterModeHost(
    state: ClusterModeState,
    preferences: UiPreferences,
    commercialAccess: CommercialAccessPresentation,
    isSimModeActive: Boolean,
    simSampleIndex: Int,
    onSimModeRequested: () -> Unit,
    onSavePreferences: (UiPreferences) -> Unit,
    onOpenSettings: () -> Unit,
    graphSeriesByCommand: Map<String, List<PidGraphPoint>> = emptyMap(),
): Boolean {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read on every composition, so gate checks inside the callbacks use the gatekeeper current at
    // that composition.
    val gatekeeper = AccountRuntimeHolder.gatekeeperOrFree()
    // Remembered once for the files directory of the first composition's context.
    val store = remember { ClusterConfigStore(context.filesDir) }
    val layoutName = preferences.clusterGaugeLayout.key
    val undoCount = UndoManagerHolder.clusterRestorePointCount.collectAsState()
    // Evaluated when each action runs. It yields null if the gatekeeper is not a
    // CommercialAccessSource, and the action then does nothing.
    val jsonAdmission = { (gatekeeper as? CommercialAccessSource)?.admit(ZenvoLorFeature.JSON_IMPORT_EXPORT) }
    // A cancelled save dialog gives a null URI, which, like a missing admission, skips the export.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val admission = jsonAdmission()
        if (uri != null && admission != null) saveConfigFile(context.applicationContext, gatekeeper, admission, context, uri)
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val admission = jsonAdmission()
        // The import reads the file on the IO dispatcher.
        if (uri != null && admission != null) scope.launch(Dispatchers.IO) { importConfigFile(context.applicationContext, gatekeeper, admission, context, uri) }
    }

    // Read from the holder on each composition; without a server, no cluster UI is composed.
    val server = ClusterServerHolder.serverOrNull()
    if (state.open.value && server != null) {
        // A server stopped under the cluster (its owner went away) closes cluster mode.
        LaunchedEffect(server) {
            // Waiting first for ready and then for not ready means a server that is still starting
            // does not close the cluster. The effect restarts for a new server instance.
            server.isReady.first { it }
            server.isReady.first { !it }
            closeClusterModeWithStatus(state.open, state.status)
        }
        // Keyed on the sample index, so each new sample pushes one frame, and only while sim mode
        // is active.
        LaunchedEffect(simSampleIndex) {
            if (isSimModeActive) server.push(simulatedClusterFrame(simSampleIndex, theme = preferences.graphColorHex, text = preferences.textColorHex, layout = layoutName))
        }
        ClusterWebView(
            server = server,
            commercialAccess = commercialAccess,
            isEditAllowed = { gatekeeper.isAllowed(ZenvoLorFeature.CUSTOM_LAYOUTS) },
            captureEditAdmission = { ClusterConfigTransfer.captureCurrentAction(gatekeeper, ZenvoLorFeature.CUSTOM_LAYOUTS) },
            onSaveConfig = { json ->
                if (store.save(json) is CommercialActionResult.Completed) ClusterServerHolder.notifyStoredConfigChanged()
            },
            isSimModeActive = isSimModeActive,
            uiPreferences = preferences,
            onExit = {
                ClusterEditModeReset(state.editModeRequested).execute()
                state.open.value = false
                if (state.openSettingsAfterExit.value) onOpenSettings()
            },
            onSimModeRequested = onSimModeRequested,
            // The sheet opens only while the page's long-press found layout editing admitted.
            onGaugeLongPress = { slot, editAllowed ->
                if (editAllowed) {
                    // The previous assignment is cleared before the slot opens, so the sheet
                    // starts with no pending pick.
                    state.gaugeAssignment.value = null
                    state.gaugeSheetSlot.value = slot
                }
            },
            onOpenSettings = { state.showSettings.value = true },
            editModeRequested = state.editModeRequested.value,
            gaugeAssignment = state.gaugeAssignment.value,
            onRestoreConsumed = {},
            onClusterOptionConsumed = {},
        )
        // The sheet is composed only while a slot is set; dismissing it sets the slot back to
        // null.
        state.gaugeSheetSlot.value?.let { slot ->
            val liveValues = ConnectionRepositoryHolder.repository.liveValues.collectAsState()
            ClusterGaugeBottomSheet(
                slot = slot,
                commercialAccess = commercialAccess,
                sensorOptions = remember(slot) { clusterSensorOptions(slot) },
                liveValues = liveValues.value,
                graphSeriesByCommand = graphSeriesByCommand,
                graphColor = colorFromHex(preferences.graphColorHex) ?: ZenvoLorTheme.colors.active,
                onDismiss = { state.gaugeSheetSlot.value = null },
                // The page reassigns the gauge and saves its layout through the bridge (CUSTOM_LAYOUTS).
                onPickSensor = { state.gaugeAssignment.value = slot to ClusterGaugeTypes.getValue(it.command) },
                onAdd = {},
                onRemove = {},
                onResize = {},
            )
        }
    }

    if (state.showSettings.value) {
        // Reading the revision here makes the remembered active profile recompute after each bump.
        val revision = state.slotsRevision.intValue
        ClusterSettingsDialog(
            preferences = preferences,
            commercialAccess = commercialAccess,
            clusterHudMode = state.hudMode.value,
            clusterNeedlesEnabled = state.needlesEnabled.value,
            glowEnabled = preferences.gaugeGlowEnabled,
            glowColorHex = preferences.gaugeGlowColorHex,
            clusterUndoCount = undoCount.value,
            activeProfileIndex = remember(revision, layoutName) { store.activeLayoutProfile(layoutName) },
            isProfileOccupied = { store.loadLayoutProfile(layoutName, it) != null },
            onDismiss = { state.showSettings.value = false },
            onSelectClusterPreset = { onSavePreferences(preferences.copy(clusterGaugeLayout = it)) },
            onSaveTheme = onSavePreferences,
            onSetClusterHudMode = { state.hudMode.value = it },
            onSetClusterNeedlesEnabled = { state.needlesEnabled.value = it },
            onSaveGlowSettings = { enabled, hex -> onSavePreferences(preferences.copy(gaugeGlowEnabled = enabled, gaugeGlowColorHex = hex)) },
            onSetFoldTabletMode = { onSavePreferences(preferences.copy(clusterLandscapeHomeEnabled = it)) },
            onEditLayout = { state.editLayout(context) },
            onOpenClusterLayout = { state.showSaveLoad.value = true },
            onResetClusterDefaults = {
                store.reset()
                ClusterServerHolder.notifyStoredConfigChanged()
            },
            onUndoClusterChange = {
                UndoManagerHolder.undo(RestoreScope.CLUSTER).also {
                    // The page is told to reload, and the revision is bumped, whatever value undo
                    // returns.
                    ClusterServerHolder.notifyStoredConfigChanged()
                    state.slotsRevision.intValue++
                }
            },
            onLoadUserProfile = { index ->
                scope.launch(Dispatchers.IO) { applyClusterLayoutProfile(store, layoutName, index, state.slotsRevision) }
            },
            onSaveUserProfile = { index ->
                val owns = ClusterConfigTransfer.captureCurrentAction(gatekeeper, ZenvoLorFeature.CUSTOM_LAYOUTS)
                scope.launch(Dispatchers.IO) {
                    // Admission is captured on the calling thread before the IO work starts, and
                    // handed to the task with the application context.
                    ClusterProfileSaveTask(owns, context.applicationContext, store, layoutName, index, state.slotsRevision).execute()
                }
            },
            onOverwriteUserProfile = { index ->
                val owns = ClusterConfigTransfer.captureCurrentAction(gatekeeper, ZenvoLorFeature.CUSTOM_LAYOUTS)
                scope.launch(Dispatchers.IO) {
                    // Same capture as for save, handed to the overwrite task instead.
                    ClusterProfileSaveTaskAlt(owns, context.applicationContext, store, layoutName, index, state.slotsRevision).execute()
                }
            },
            onDeleteUserProfile = { index ->
                scope.launch(Dispatchers.IO) { ClusterProfileDeleteTask(store, layoutName, index, state.slotsRevision).execute() }
            },
            onCreateRestorePoint = { label ->
                val json = store.load()
                UndoManagerHolder.createRestorePoint(label, RestoreScope.CLUSTER) { store.save(json) }
            },
        )
    }

    if (state.showSaveLoad.value) {
        // Resolved during composition, so the refusal callback only decides whether to return it.
        val requiresPlus = tr(StringKey.SETTINGS_EXPERT_MODE_REQUIRES_PLUS_SUBTITLE)
        // Copy and apply each check admission when they run. A successful apply also tells the
        // server that the stored config changed.
        SaveLoadClusterDialog(
            onDismiss = { state.showSaveLoad.value = false },
            onOpenFilePicker = { importLauncher.launch(arrayOf("application/json")) },
            onOpenFileSaver = { exportLauncher.launch("cluster_config.json") },
            onCopyJsonToClipboard = {
                val admission = jsonAdmission()
                admission != null && ClusterConfigTransfer.performExport(context.filesDir, gatekeeper, admission) { text ->
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("cluster_config.json", text))
                } is CommercialActionResult.Completed
            },
            copyRefusal = { requiresPlus.takeIf { gatekeeper.require(ZenvoLorFeature.JSON_IMPORT_EXPORT) is FeatureGateResult.Blocked } },
            onApplyJson = { json ->
                val admission = jsonAdmission()
                val applied = admission != null &&
                    ClusterConfigTransfer.performImport(context.filesDir, gatekeeper, admission) { json } is CommercialActionResult.Completed
                if (applied) ClusterServerHolder.notifyStoredConfigChanged()
                applied
            },
        )
    }
    // True means the cluster fills the window and the caller should not compose the dashboard.
    return state.open.value && server != null
}
