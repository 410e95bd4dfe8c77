/*
 * Runs the dashboard's adapter selection and connection from one panel object that holds Compose
 * state. rememberLiveAdapterView creates the panel once with the permission launchers, restores
 * the saved adapter and may auto-connect, then derives the dashboard state from the connection
 * repository and the permission status. LiveAdapterDialogs shows the picker, manual-add and
 * performance dialogs according to showPicker, manualStep and showPerformance. Picks flow through
 * select, which persists the choice, switches a running session and rediscovers the adapters. The
 * panel, the repository holder singletons and the dialogs all share these mutable states.
 */
package zenvolor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterPollingStatus
import zenvolor.bt.AdapterSelectionStore
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.bt.AutoConnectProcessState
import zenvolor.bt.BluetoothLink
import zenvolor.bt.BluetoothTransport
import zenvolor.bt.ConnectionController
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionState
import zenvolor.bt.PollingMode
import zenvolor.bt.UsbSerialTransport
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.shouldAutoConnect
import zenvolor.ui.settings.AdapterPerformanceDialog
import zenvolor.ui.settings.AdapterPerformancePollingMode
import zenvolor.ui.settings.AdapterPerformanceUiState
import zenvolor.ui.settings.AdapterPerformanceWifiSlot
import zenvolor.ui.settings.AdapterPickerDialog
import zenvolor.ui.settings.AdapterTransportFilter
import zenvolor.ui.settings.CustomWifiEndpointDialog
import zenvolor.ui.settings.ManualAdapterChooserDialog
import zenvolor.ui.settings.ManualBluetoothDialog
import zenvolor.ui.settings.ManualUsbDialog
import zenvolor.ui.state.DashboardState
import zenvolor.ui.settings.AdapterCandidate as PickerRow
import zenvolor.ui.settings.BluetoothLink as PickerLink

/**
 * The dashboard's live adapter side: the Bluetooth runtime permission request, the selection
 * restored at start (and auto-connect to it), CONNECT / DISCONNECT through the connection
 * controller, the adapter picker with its test, manual-add and performance dialogs. MainActivity
 * hands its values to ZenvoLorMainNavigation.
 */
internal class LiveAdapterPanel(
    val appContext: Context,
    private val scope: CoroutineScope,
    private val notificationPermissionLauncher: () -> Unit,
    private val bluetoothPermissionLauncher: () -> Unit,
) {
    val registry = AdapterTransportRegistry.default
    /**
     * Persists the chosen adapter as a transport id plus identifier; restore, the picker's
     * highlight and the auto-connect check all read it back.
     */
    val selectionStore = AdapterSelectionStore(appContext)
    /**
     * A getter, so each use reads the holder's current controller instead of one captured at
     * construction.
     */
    val controller: ConnectionController get() = ConnectionRepositoryHolder.controller

    /**
     * Filled by restoreSelection and SelectionRefreshJob, which receive these state holders.
     */
    val detectedCandidates = mutableStateOf<List<AdapterCandidate>>(emptyList())
    val adapterDiscoveryComplete = mutableStateOf(false)
    val restoredFromSavedPreference = mutableStateOf(false)
    val activeTransportId = mutableStateOf("")
    val selectedCandidate = mutableStateOf<AdapterCandidate?>(null)
    val selectionRefreshSerial = mutableIntStateOf(0)
    /**
     * Scoped to this panel instance; shouldAutoConnect reads it so one launch connects
     * automatically at most once.
     */
    val hasAutoConnectedThisLaunch = mutableStateOf(false)
    /**
     * The picker's own list, separate from the detected one; loading and adapter tests overwrite
     * it while the picker is open.
     */
    val pickerCandidates = mutableStateOf<List<AdapterCandidate>>(emptyList())
    /**
     * Empty means no banner; the dialogs turn "" into null.
     */
    val pickerBanner = mutableStateOf("")
    /**
     * The picker shows only while this is true and no manual step is open.
     */
    val showPicker = mutableStateOf(false)
    /** The manual-add dialog open: "CHOOSE", "BT", "WIFI" or "USB"; null when none is. */
    val manualStep = mutableStateOf<String?>(null)
    /**
     * The performance dialog shows while this is true; its dismiss clears it.
     */
    val showPerformance = mutableStateOf(false)
    /** Bumped when a Wi-Fi slot is created or selected, so the performance dialog reads them again. */
    val wifiSlotRevision = mutableIntStateOf(0)
    /** GRANTED or REQUIRED at start; DENIED once the runtime request came back refused. */
    val bluetoothPermission = mutableStateOf(bluetoothPermissionStatus(appContext))

    /** The selected adapter, else the registry's preferred one among those detected. */
    val currentCandidate: AdapterCandidate?
        get() = selectedCandidate.value ?: registry.preferredCandidate(detectedCandidates.value)

    /**
     * Restores first, because the auto-connect check needs the restored selection and detected
     * candidates.
     */
    suspend fun restoreAndAutoConnect() {
        restoreSelection(
            selectionStore, registry, appContext, detectedCandidates, adapterDiscoveryComplete,
            restoredFromSavedPreference, activeTransportId, selectedCandidate, selectionRefreshSerial,
        )
        val repository = ConnectionRepositoryHolder.repository
        // Without a restored selection nothing connects.
        val candidate = selectedCandidate.value ?: return
        // The simulation only starts from the dashboard, so it is off at this first restore.
        if (shouldAutoConnect(selectionStore.load(), detectedCandidates.value, repository.state.value,
                simulationEnabled = false, hasAutoConnectedThisLaunch = hasAutoConnectedThisLaunch.value,
                selectedCandidate = candidate) && AutoConnectProcessState.tryClaim()
        ) {
            // Set before connecting, so any later check on this panel sees that a connection was
            // already attempted.
            hasAutoConnectedThisLaunch.value = true
            connectSelectedAdapter(controller, candidate, { _, _ -> null }, appContext, registry)
        }
    }

    /**
     * Labels are checked first and in order, so only an unmatched label lets the connection state
     * decide. For example, Disconnected with the label "CONTINUE" launches the permission request
     * and does not connect, while Connected with a null label disconnects.
     */
    fun onAdapterAction(state: ConnectionState, actionLabel: String?) {
        when {
            actionLabel == "CHANGE ADAPTER" -> openPicker()
            actionLabel == "CONTINUE" -> bluetoothPermissionLauncher()
            actionLabel == "OPEN BLUETOOTH SETTINGS" -> openSettings(Settings.ACTION_BLUETOOTH_SETTINGS)
            actionLabel == "OPEN SETTINGS" -> openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            state is ConnectionState.Disconnected || state is ConnectionState.Error -> {
                // With no selected or preferred candidate, the picker opens instead of connecting.
                val candidate = currentCandidate ?: return openPicker()
                selectedCandidate.value = candidate
                // Saved before connecting, so the next restore finds this adapter even if the
                // connection fails.
                selectionStore.save(candidate.transportId, candidate.identifier)
                scope.launch {
                    AdapterActionConnectRequest(appContext, notificationPermissionLauncher, controller, candidate, null)(this)
                }
            }
            else -> scope.launch { AdapterActionDisconnectRequest(controller)(this) }
        }
    }

    /** The Bluetooth permission request's answer: once granted, the adapters are discovered again. */
    fun onBluetoothPermissionResult() {
        // The status is judged by the permissions actually held, not by the launcher's result map.
        if (!hasRequiredBluetoothPermissions(appContext)) {
            bluetoothPermission.value = BluetoothPermissionStatus.DENIED
            return
        }
        bluetoothPermission.value = BluetoothPermissionStatus.GRANTED
        scope.launch {
            // Once permission is granted, discovery reruns with the same state holders as restore.
            SelectionRefreshJob(
                selectionStore, registry, appContext, detectedCandidates, adapterDiscoveryComplete,
                restoredFromSavedPreference, activeTransportId, selectedCandidate, selectionRefreshSerial,
            ).run()
        }
    }

    /**
     * Also the picker's rescan: the banner is cleared and the list is seeded from the detected
     * adapters so rows show at once, then loadPickerCandidates replaces them.
     */
    fun openPicker() {
        pickerBanner.value = ""
        pickerCandidates.value = detectedCandidates.value
        showPicker.value = true
        scope.launch { loadPickerCandidates(registry, appContext, pickerCandidates) }
    }

    /** A pick becomes the saved selection; while a session runs, the controller switches to it. */
    fun select(candidate: AdapterCandidate) {
        selectedCandidate.value = candidate
        activeTransportId.value = candidate.transportId
        selectionStore.save(candidate.transportId, candidate.identifier)
        // Closes the picker and any manual-add dialog, so a manual save also ends the whole flow.
        showPicker.value = false
        manualStep.value = null
        // The controller switches only when a session is not Disconnected; otherwise the saved
        // selection waits for CONNECT.
        if (ConnectionRepositoryHolder.repository.state.value !is ConnectionState.Disconnected) {
            scope.launch { switchToCandidate(controller, candidate, null, appContext, registry) }
        }
        // The dashboard's adapter list follows the new selection.
        scope.launch {
            SelectionRefreshJob(
                selectionStore, registry, appContext, detectedCandidates, adapterDiscoveryComplete,
                restoredFromSavedPreference, activeTransportId, selectedCandidate, selectionRefreshSerial,
            ).run()
        }
    }

    /**
     * Clears the old banner first, so only this test's outcome can show; the test writes its
     * results into the picker list and banner.
     */
    fun test(candidate: AdapterCandidate) {
        pickerBanner.value = ""
        scope.launch { runTestCandidate(controller, candidate, registry, appContext, pickerCandidates, pickerBanner) }
    }

    /**
     * A thrown error's message becomes the banner text, which is empty when the message is null.
     * On success, clearing manualStep brings the still-open picker back with a reloaded list.
     */
    fun saveWifiEndpoint(endpoint: String) {
        runCatching { WifiTcpTransport.saveCustomEndpoint(appContext, endpoint) }
            .onFailure { pickerBanner.value = it.message.orEmpty() }
            .onSuccess {
                pickerBanner.value = ""
                manualStep.value = null
                scope.launch { loadPickerCandidates(registry, appContext, pickerCandidates) }
            }
    }

    /**
     * A blank name falls back to the address, and the picker's link type maps to the bt type by
     * enum constant name.
     */
    fun saveBluetooth(address: String, name: String, link: PickerLink) {
        select(
            AdapterCandidate(
                transportId = BluetoothTransport.id,
                identifier = address,
                displayName = name.ifBlank { address },
                subtitle = address,
                bluetoothLink = BluetoothLink.valueOf(link.name),
            ),
        )
    }

    /**
     * The forced-driver candidate goes through select like any pick, so it is saved and may switch
     * a running session.
     */
    fun saveUsb(deviceName: String, driver: String, baud: Int) {
        select(UsbSerialTransport.forcedDriverCandidate(deviceName, driver, baud))
    }

    /**
     * Yields an empty list when the USB service or its device list is unavailable.
     */
    fun usbDeviceNames(): List<String> =
        (appContext.getSystemService(Context.USB_SERVICE) as? UsbManager)?.deviceList?.keys?.toList().orEmpty()

    /**
     * Reading wifiSlotRevision registers it, so a bump recomposes the dialog with fresh slots.
     * Counts come from the detected list: with one LE link, one DUAL link and one Wi-Fi candidate,
     * BLE is "2", Wi-Fi "1" and USB "0". The transport falls back to "None" and the adapter name
     * to "Unknown".
     */
    fun performanceState(status: AdapterPollingStatus): AdapterPerformanceUiState {
        wifiSlotRevision.intValue // read, so the dialog's composition follows slot changes
        val rate = ConnectionRepositoryHolder.repository.effectivePollRateNow()
        val detected = detectedCandidates.value
        return AdapterPerformanceUiState(
            applicationSupportedTransports = registry.transports.map { transportDisplayName(it.id) },
            currentTransport = currentCandidate?.let { transportDisplayName(it.transportId) } ?: "None",
            observedElm = ConnectionRepositoryHolder.repository.adapterProfile.value?.adapterName ?: "Unknown",
            detectedBle = detected.count { it.bluetoothLink == BluetoothLink.LE || it.bluetoothLink == BluetoothLink.DUAL }.toString(),
            detectedWifi = detected.count { it.transportId == WifiTcpTransport.id }.toString(),
            detectedUsb = detected.count { it.transportId == UsbSerialTransport.id }.toString(),
            calibrationStatus = status.calibration.state.name,
            transactionCount = status.calibration.transactionCount,
            successfulPayloadCount = status.calibration.successfulPayloadCount,
            effectiveRateSessionId = rate.connectionSessionId,
            effectiveRateWindowMs = rate.windowMs,
            effectiveRateTransactionCount = rate.transactionCount,
            effectiveRateHz = rate.hz,
            effectiveRateAvailability = rate.availability.name,
            pollingMode = AdapterPerformancePollingMode.valueOf(status.mode.name.uppercase()),
            backoffReason = status.backoffReason,
            wifiSlots = ConnectionRepositoryHolder.wifiAdapterSlots().map { AdapterPerformanceWifiSlot(it.id, it.name, it.endpoint) },
            selectedWifiSlotId = ConnectionRepositoryHolder.selectedWifiAdapterSlot()?.id,
        )
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity starts from the application context,
     * not from an Activity.
     */
    fun openSettings(action: String) {
        appContext.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The live adapter values the dashboard shows, read from the connection repository. */
internal class LiveAdapterView(
    val panel: LiveAdapterPanel,
    val connectionState: ConnectionState,
    val dashboardState: DashboardState,
    val vehicleVoltage: String?,
    val adapterVoltage: String?,
) {
    /**
     * Each getter reads the panel's state when it is called, so values track the panel rather than
     * the moment the view was built.
     */
    val adapterDiscoveryComplete: Boolean get() = panel.adapterDiscoveryComplete.value
    /**
     * True both while the permission is still REQUIRED and after it was DENIED.
     */
    val needsBluetoothPermission: Boolean get() = panel.bluetoothPermission.value != BluetoothPermissionStatus.GRANTED
    val detectedAdapterCount: Int get() = panel.detectedCandidates.value.size
    val adapterTransportLabel: String? get() = panel.currentCandidate?.let { transportBadgeLabel(it.transportId) }
    /**
     * Uses the connection state and label captured when this view was built.
     */
    fun onAdapterAction() = panel.onAdapterAction(connectionState, dashboardState.adapterActionLabel)
    fun onChangeAdapter() = panel.openPicker()
}

/**
 * Builds the panel once, starts its restore and derives the dashboard state each composition.
 */
@Composable
internal fun rememberLiveAdapterView(): LiveAdapterView {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The notification permission's answer is ignored.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Declared before the Bluetooth launcher so that launcher's callback can reach the panel; the
    // callback runs only after a launch, by which time the panel has been assigned.
    lateinit var panel: LiveAdapterPanel
    val bluetoothPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        panel.onBluetoothPermissionResult()
    }
    // remember without keys keeps one panel for this composition's lifetime, and it holds the
    // application context rather than the activity.
    panel = remember {
        LiveAdapterPanel(
            context.applicationContext, scope,
            notificationPermissionLauncher = { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) },
            bluetoothPermissionLauncher = { bluetoothPermissions.launch(requiredBluetoothPermissions()) },
        )
    }
    // Keyed on the panel, so restore and auto-connect run once per panel.
    LaunchedEffect(panel) { panel.restoreAndAutoConnect() }
    val repository = ConnectionRepositoryHolder.repository
    val state by repository.state.collectAsState()
    val liveValues by repository.liveValues.collectAsState()
    val dtcCodes by repository.dtcCodes.collectAsState()
    val adapterVoltage = repository.adapterVoltage.collectAsState().value?.toString()
    // Read once and remembered, so a language change is not picked up while this stays composed.
    val language = remember { loadUiPreferences(context).language }
    // Without permission, a fixed permission state is shown; with permission but no candidate, the
    // disconnected state is shown.
    val dashboardState = when (panel.bluetoothPermission.value) {
        BluetoothPermissionStatus.REQUIRED -> bluetoothPermissionRequiredDashboardState
        BluetoothPermissionStatus.DENIED -> bluetoothPermissionDeniedDashboardState
        BluetoothPermissionStatus.GRANTED -> panel.currentCandidate?.let {
            dashboardStateFor(state, PairedBluetoothAdapter(it.displayName, it.identifier), null, liveValues, dtcCodes, language)
        } ?: disconnectedDashboardState
    }
    // The vehicle voltage is only resolved while Connected or Polling, from the live value keyed
    // "0142" and the adapter voltage; otherwise it is null.
    val live = state is ConnectionState.Connected || state is ConnectionState.Polling
    return LiveAdapterView(panel, state, dashboardState, if (live) resolvedVehicleVoltage(liveValues["0142"], adapterVoltage) else null, adapterVoltage)
}

/** The picker and its manual-add and performance dialogs, shown inside the dashboard's theme. */
@Composable
internal fun LiveAdapterDialogs(panel: LiveAdapterPanel) {
    // Settings openers shared by the picker and the manual dialogs.
    val openWifi = { panel.openSettings(Settings.ACTION_WIFI_SETTINGS) }
    val openBt = { panel.openSettings(Settings.ACTION_BLUETOOTH_SETTINGS) }
    // A manual step hides the picker without clearing showPicker, so closing the step shows the
    // picker again.
    if (panel.showPicker.value && panel.manualStep.value == null) {
        // Rows map back to candidates by transport id and identifier; a row with no match does
        // nothing on select or test.
        val candidates = panel.pickerCandidates.value
        // Loaded on each composition, so the highlight follows the latest saved selection.
        val saved = panel.selectionStore.load()
        AdapterPickerDialog(
            candidates = candidates.map { it.toPickerRow() },
            bannerText = panel.pickerBanner.value.ifEmpty { null },
            actionColorHex = null,
            filterOptions = listOf(AdapterTransportFilter("ALL", null)) +
                panel.registry.transports.map { AdapterTransportFilter(transportBadgeLabel(it.id), it.id) },
            savedSelectionTransportId = saved?.transportId,
            savedSelectionIdentifier = saved?.identifier,
            onSelect = { row -> candidates.firstOrNull { it.matches(row) }?.let(panel::select) },
            onAddManually = { panel.manualStep.value = "CHOOSE" },
            onTest = { row -> candidates.firstOrNull { it.matches(row) }?.let(panel::test) },
            onDismiss = { panel.showPicker.value = false },
            transportBadgeLabel = transportBadgeLabelRef,
            profileDisplayName = { panel.registry.profileById(it)?.displayName ?: it },
            onOpenBluetoothSettings = openBt,
            onOpenWifiSettings = openWifi,
            onRescan = panel::openPicker,
        )
    }
    // The Bluetooth and USB dialogs dismiss back to the chooser, while the chooser and Wi-Fi
    // dialogs close the manual flow.
    val back = { panel.manualStep.value = "CHOOSE" }
    // A null or unrecognized step shows no manual dialog. Choosing Wi-Fi clears the banner so no
    // picker message carries over.
    when (panel.manualStep.value) {
        "CHOOSE" -> ManualAdapterChooserDialog(
            actionColorHex = null,
            onDismiss = { panel.manualStep.value = null },
            onChooseBluetooth = { panel.manualStep.value = "BT" },
            onChooseWifi = { panel.pickerBanner.value = ""; panel.manualStep.value = "WIFI" },
            onChooseUsb = { panel.manualStep.value = "USB" },
        )
        "WIFI" -> CustomWifiEndpointDialog(
            initialEndpoint = WifiTcpTransport.loadCustomEndpoint(panel.appContext),
            actionColorHex = null,
            onDismiss = { panel.manualStep.value = null },
            onSave = panel::saveWifiEndpoint,
            onBack = back,
            onOpenWifiSettings = openWifi,
            bannerText = panel.pickerBanner.value.ifEmpty { null },
        )
        "BT" -> ManualBluetoothDialog(
            actionColorHex = null,
            onDismiss = back,
            onSave = panel::saveBluetooth,
            onOpenBluetoothSettings = openBt,
        )
        "USB" -> ManualUsbDialog(
            deviceNames = panel.usbDeviceNames(),
            drivers = UsbSerialTransport.ForceableDrivers,
            actionColorHex = null,
            onDismiss = back,
            onSave = panel::saveUsb,
        )
    }
    // Polling status is collected only while the dialog is shown. A mode maps by name, lowercased
    // with its first letter capitalized, so a constant FAST would look up Fast. Creating or
    // selecting a Wi-Fi slot bumps the revision so the dialog rereads its slots.
    if (panel.showPerformance.value) {
        val status by ConnectionRepositoryHolder.adapterPollingStatusUpdates.collectAsState()
        AdapterPerformanceDialog(
            state = panel.performanceState(status),
            onDismiss = { panel.showPerformance.value = false },
            onSetMode = { ConnectionRepositoryHolder.setAdapterPollingMode(PollingMode.valueOf(it.name.lowercase().replaceFirstChar(Char::uppercase))) },
            onRecalibrate = ConnectionRepositoryHolder::beginAdapterQuickRecalibration,
            onResetLearnedProfile = ConnectionRepositoryHolder::resetAdapterLearnedPollingProfile,
            onSelectWifiSlot = {
                ConnectionRepositoryHolder.selectWifiAdapterSlot(it)
                panel.wifiSlotRevision.intValue++
            },
            onCreateWifiSlot = { name, endpoint ->
                ConnectionRepositoryHolder.createWifiAdapterSlot(name, endpoint)
                panel.wifiSlotRevision.intValue++
            },
        )
    }
}

/**
 * A picker row and a candidate are the same adapter when both transport id and identifier are
 * equal.
 */
private fun AdapterCandidate.matches(row: PickerRow) = transportId == row.transportId && identifier == row.identifier

/** The picker's row for a discovered candidate (the ui.settings types mirror the bt ones by name). */
private fun AdapterCandidate.toPickerRow() = PickerRow(
    transportId = transportId,
    identifier = identifier,
    displayName = displayName,
    subtitle = subtitle,
    profileId = profileId,
    confidence = zenvolor.ui.settings.AdapterConfidence.valueOf(confidence.name),
    capabilities = capabilities.mapNotNull { c ->
        zenvolor.ui.settings.AdapterCapability.entries.firstOrNull { it.name == c.name }
    }.toSet(),
    bluetoothLink = PickerLink.valueOf(bluetoothLink.name),
    lastProbe = lastProbe?.let {
        // A null last probe stays null. Confidence, link, stage and recommended action convert
        // with valueOf by constant name, while capabilities that have no same-named picker
        // constant are dropped.
        zenvolor.ui.settings.ProbeResult(
            stage = zenvolor.ui.settings.ProbeStage.valueOf(it.stage.name),
            success = it.success,
            userMessage = it.userMessage,
            technicalMessage = it.technicalMessage,
            rawAdapterIdentity = it.rawAdapterIdentity,
            latencyMillis = it.latencyMillis,
            retryable = it.retryable,
            recommendedAction = zenvolor.ui.settings.ProbeRecommendedAction.valueOf(it.recommendedAction.name),
        )
    },
)
