/*
 * Builds the app's root screen from preferences, units and car settings that are loaded from
 * storage once and kept in remembered state. It drives the dashboard's data from either the
 * offline simulation loop or the live adapter state, and feeds sparkline series from whichever is
 * active. The garage, clear-codes flow or cluster mode can take over the whole screen. Otherwise
 * the dashboard is drawn, followed by its overlay hosts and the dialogs that the show flags open.
 * Preference saves go through savePreferences, which commits to state only when the commercial
 * gate completes. The internal functions at the end are called by forwarder objects, which cast
 * the erased states they capture back to their real types.
 */
@file:Suppress("UNCHECKED_CAST")

package zenvolor

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.loadVehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride
import kotlinx.coroutines.delay
import zenvolor.entitlement.CommercialActionResult
import zenvolor.preferences.UiPreferenceActions
import zenvolor.ui.state.FuelType
import zenvolor.ui.state.FuelTypeProvenance
import zenvolor.ui.state.TransmissionType
import zenvolor.ui.dashboard.DashboardContent
import zenvolor.ui.drive.DriveLogVehicleInfo
import zenvolor.ui.i18n.LocalAppLanguage
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.modules.ModulesScreen
import zenvolor.ui.screens.UnitsDialog
import zenvolor.ui.settings.SettingsDialog
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.ConnectionStatus
import zenvolor.ui.state.DashboardState
import zenvolor.ui.state.PidGraphPoint
import zenvolor.ui.state.SpeedUnit
import zenvolor.ui.state.UiPreferences
import zenvolor.ui.state.uiPreferencesDefaults
import zenvolor.ui.state.appendGraphSample
import zenvolor.ui.state.colorFromHex
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.undo.UndoManagerHolder

/**
 * The app's root: the dashboard, the offline simulation it starts, and the settings and units
 * dialogs it opens. The live adapter side comes in through the parameters; with their defaults the
 * dashboard shows the disconnected state and offers BT/Wi-Fi settings and the offline simulation.
 */
@Composable
fun ZenvoLorMainNavigation(
    liveDashboardState: DashboardState = disconnectedDashboardState,
    adapterDiscoveryComplete: Boolean = true,
    needsBluetoothPermission: Boolean = false,
    detectedAdapterCount: Int = 0,
    adapterTransportLabel: String? = null,
    adapterVoltage: String? = null,
    vehicleVoltage: String? = null,
    onAdapterAction: (() -> Unit)? = null,
    onChangeAdapter: (() -> Unit)? = null,
    onOpenAdapterPerformance: (() -> Unit)? = null,
    adapterDialogs: @Composable () -> Unit = {},
    onOpenGarage: () -> Unit = {},
    onOpenClusterMode: (() -> Unit)? = null,
    onOpenModules: () -> Unit = {},
    onOpenServiceFunctions: () -> Unit = {},
    onOpenBuildInfo: (() -> Unit)? = null,
    onReportIssue: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Preferences, units and car settings are read from storage once when this composition starts.
    // After that they change only through saves, the units dialog, or returning from the garage.
    val preferences = remember { mutableStateOf(loadUiPreferences(context)) }
    val units = remember { mutableStateOf(loadUnitsPreferences(context)) }
    val carSettings = remember { mutableStateOf(loadCarSettings(context)) }
    val offlineSimulation = remember { mutableStateOf(false) }
    // Null whenever the simulation is off. The dashboard and its dialogs use simulatedState ?:
    // shownLiveState, so simulated data wins while it exists.
    val simulatedState = remember { mutableStateOf<DashboardState?>(null) }
    // Sparkline samples keyed by a row's command, shared by the simulation loop and the live
    // polling effect.
    val graphSeries = remember { mutableStateOf<Map<String, List<PidGraphPoint>>>(emptyMap()) }
    val showSettings = remember { mutableStateOf(false) }
    val showGarage = remember { mutableStateOf(false) }
    val showModules = remember { mutableStateOf(false) }
    val showUnits = remember { mutableStateOf(false) }
    val showLanguage = remember { mutableStateOf(false) }
    val showThemeMenu = remember { mutableStateOf(false) }
    // Holds the Blocked result of a refused theme save. While non-null and settings are open, the
    // refusal alert shows.
    val themeRefusal = remember { mutableStateOf<CommercialActionResult.Blocked?>(null) }
    val showCarSettings = remember { mutableStateOf(false) }
    val showConfirmReset = remember { mutableStateOf(false) }
    val showBmwEdiabasData = remember { mutableStateOf(false) }
    val vin = remember { mutableStateOf("") }
    val vinAutofill = rememberCarSettingsVinAutofill(vin)
    val driveLogVehicleInfo = remember { mutableStateOf(DriveLogVehicleInfo()) }
    // Advances once per simulation tick and is never reset here, so restarting the simulation
    // continues from the last index.
    val sampleIndex = remember { mutableIntStateOf(0) }
    val versionName = remember { appVersionName(context) }
    val reportDialogs = remember { DashboardReportDialogState() }
    val showServiceFunctions = remember { mutableStateOf(false) }
    val expertMode = rememberExpertModeSettings()
    val clearCodes = rememberClearCodesHost()
    val likelyFixes = rememberLikelyFixItems()
    val clusterMode = rememberClusterMode()
    val accountDialogs = rememberAccountDialogs()
    val pidRows = rememberPidRows(showGarage.value)
    // Recomputed on every recomposition from the live state passed in, the current units and the
    // car settings.
    val shownLiveState = pidRows.dashboardState(liveDashboardState, units.value, carSettings.value)
    val driveLog = rememberDriveLogHost(driveLogVehicleInfo, carSettings)
    val driveLogVinAutofill = rememberDriveLogVinAutofill(driveLogVehicleInfo)
    val garagePrompt = rememberGaragePrompt()

    // The offline simulation ticks at SimulatedDashboardTickMillis while it is on; stopping it
    // drops the simulated state and its graphs.
    LaunchedEffect(offlineSimulation.value) {
        // The effect is keyed on the flag. Switching off cancels the running loop at its delay and
        // lands here to clear the simulated state and graphs; switching on starts the loop afresh.
        if (!offlineSimulation.value) {
            simulatedState.value = null
            graphSeries.value = emptyMap()
            return@LaunchedEffect
        }
        while (true) {
            // Units are read on every tick, so a units change applies to the next simulated sample
            // without restarting the loop.
            val u = units.value
            val state = simulatedDashboardState(sampleIndex.intValue, u.pressure, u.speed, u.temperature)
            simulatedState.value = state
            // The series map is rebuilt from the current rows only. A command missing from this
            // sample drops its series, and each present command gets appendGraphSample(previous
            // series or empty, row value).
            graphSeries.value = state.liveRows.associate { row ->
                row.command to appendGraphSample(graphSeries.value[row.command].orEmpty(), row.value)
            }
            sampleIndex.intValue++
            delay(SimulatedDashboardTickMillis)
        }
    }

    // Live rows feed the sparklines the same way while the adapter polls and no simulation runs.
    LaunchedEffect(shownLiveState) {
        // The effect runs once for each distinct shownLiveState. It does nothing while the
        // simulation runs or the connection is not POLLING; otherwise each run appends one sample
        // per row.
        if (offlineSimulation.value || shownLiveState.connectionStatus != ConnectionStatus.POLLING) return@LaunchedEffect
        graphSeries.value = shownLiveState.liveRows.associate { row ->
            row.command to appendGraphSample(graphSeries.value[row.command].orEmpty(), row.value)
        }
    }

    // One snapshot of the preferences is used for the whole frame. Saves replace
    // preferences.value, which triggers a recomposition with a new snapshot.
    val prefs = preferences.value
    // Provides the language to every tr call below, so a language save retranslates the whole
    // tree.
    CompositionLocalProvider(LocalAppLanguage provides prefs.language) {
        ZenvoLorTheme(textColorOverride = colorFromHex(prefs.textColorHex)) {
            // The garage replaces everything else, dialogs included. Its back action reloads
            // preferences and car settings from storage, so changes made inside the garage show on
            // return.
            if (showGarage.value) {
                // Leaving the garage picks up the configuration an activated slot applied.
                GarageRoute(onBack = {
                    showGarage.value = false
                    preferences.value = loadUiPreferences(context)
                    carSettings.value = loadCarSettings(context)
                })
                return@ZenvoLorTheme
            }
            // When the clear-codes flow is drawn, it takes the screen and nothing after it
            // composes.
            if (clearCodes.showFlow()) return@ZenvoLorTheme
            // ClusterModeHost returns true when it drew cluster mode. It gets the simulation index
            // and graph series and can switch the simulation on itself.
            if (ClusterModeHost(
                    clusterMode, prefs, expertMode.commercialAccess, offlineSimulation.value, sampleIndex.intValue,
                    onSimModeRequested = { offlineSimulation.value = true },
                    onSavePreferences = { savePreferences(context, preferences, it) },
                    onOpenSettings = { showSettings.value = true },
                    graphSeriesByCommand = graphSeries.value,
                )) return@ZenvoLorTheme
            // The garage title joins year, make and model and then trims. For example, an empty
            // year with make "A" and model "B" gives " A B", which becomes "A B". Callbacks passed
            // as null (cluster mode, build info, report issue) fall back to the local cluster host
            // or report dialogs.
            DashboardContent(
                commercialAccess = expertMode.commercialAccess,
                dashboardState = simulatedState.value ?: shownLiveState,
                offlineSimulationEnabled = offlineSimulation.value,
                adapterDiscoveryComplete = adapterDiscoveryComplete,
                needsBluetoothPermission = needsBluetoothPermission,
                detectedAdapterCount = detectedAdapterCount,
                adapterTransportLabel = adapterTransportLabel,
                adapterVoltage = adapterVoltage,
                vehicleVoltage = vehicleVoltage,
                graphSeriesByCommand = graphSeries.value,
                graphColor = colorFromHex(prefs.graphColorHex) ?: ZenvoLorTheme.colors.active,
                shiftLightEnabled = prefs.shiftLightEnabled,
                hideUnsupported = prefs.hideUnsupportedSensors,
                unsupportedCommands = pidRows.unsupportedCommands,
                assignableSensorCount = pidRows.assignableSensorCount,
                appVersionName = versionName,
                garageTitle = carSettings.value.let { "${it.year} ${it.make} ${it.model}".trim() },
                garageMetaLine = null,
                likelyFixItems = likelyFixes.value,
                driveLogUiState = driveLog.uiState.value,
                driveLogVehicleInfo = driveLogVehicleInfo.value,
                onDriveLogAction = driveLog::onAction,
                onMarkDriveLogEvent = driveLog::mark,
                onDriveLogVehicleInfoChange = { driveLogVehicleInfo.value = it },
                onDriveLogPromptConfirm = { driveLog.confirm(it, simulatedState.value ?: shownLiveState, adapterTransportLabel, prefs, pidRows.unsupportedCommands) },
                onDriveLogPromptDismiss = driveLog::dismiss,
                driveLogAutofillState = driveLogVinAutofill.autofill.viewState.value,
                onDriveLogAttemptAutofill = driveLogVinAutofill::attempt,
                onDriveLogAutofillConfirm = driveLogVinAutofill::confirm,
                onDriveLogAutofillDiscard = driveLogVinAutofill::discard,
                onShareDriveLog = driveLog::share,
                onOpenGarage = { onOpenGarage(); showGarage.value = true },
                onAdapterAction = onAdapterAction,
                onChangeAdapter = onChangeAdapter,
                onToggleOfflineSimulation = { offlineSimulation.value = !offlineSimulation.value },
                onOpenBtSettings = { openSystemSettings(context, Settings.ACTION_BLUETOOTH_SETTINGS) },
                onOpenWifiSettings = { openSystemSettings(context, Settings.ACTION_WIFI_SETTINGS) },
                onOpenClusterMode = onOpenClusterMode ?: { clusterMode.openCluster(context) },
                onOpenModules = { showModules.value = true; onOpenModules() },
                onOpenServiceFunctions = { showServiceFunctions.value = true; onOpenServiceFunctions() },
                onOpenSettings = { showSettings.value = true },
                onOpenBuildInfo = onOpenBuildInfo ?: { reportDialogs.showAppInfo.value = true },
                onReportIssue = onReportIssue ?: { reportDialogs.showReportIssue.value = true },
                onDiagnosticAction = clearCodes.openAction,
                onPidRowNameTap = pidRows::onPidRowNameTap,
                onRemovePidRow = pidRows::onRemovePidRow,
                onReorderPidRows = pidRows::onReorderPidRows,
                onRestoreUnsupported = pidRows::onRestoreUnsupported,
            )
            // These hosts are drawn after the dashboard, so their dialogs sit above it. They are
            // present whenever the dashboard is.
            PidRowsHost(pidRows, prefs.hideUnsupportedSensors)
            CarSettingsVinConsent(driveLogVinAutofill.autofill)
            DashboardReportDialogs(reportDialogs, simulatedState.value ?: shownLiveState, carSettings, versionName)
            GaragePromptHost(garagePrompt)
            // In onSaveTheme, a Blocked result is kept for the alert, and any other result becomes
            // null through the safe cast, clearing an earlier refusal. In onSaveCarSettings,
            // carSettings is assigned before SaveCarSettings is built and invoked, because
            // saveCarSettings reads carSettings.value.
            if (showSettings.value) {
                SettingsDialog(
                    preferences = prefs,
                    canChangeAdapter = onChangeAdapter != null,
                    commercialAccess = expertMode.commercialAccess,
                    expertModeActive = expertMode.active,
                    onExpertModeWarningShown = expertMode::requestEnable,
                    onDisableExpertMode = { expertMode.setEnabled(false) },
                    onSetExpertMode = expertMode::setEnabled,
                    showExpertModeWarningDialog = expertMode.showWarning.value,
                    onExpertModeWarningOpen = { expertMode.showWarning.value = it },
                    activeCarSettings = carSettings.value,
                    isMetric = units.value.speed == SpeedUnit.KMH,
                    onChangeAdapter = onChangeAdapter,
                    onOpenAdapterPerformance = onOpenAdapterPerformance,
                    onOpenClusterSettings = { clusterMode.showSettings.value = true },
                    onOpenClusterLayout = { clusterMode.showSaveLoad.value = true },
                    onEditLayout = { showSettings.value = false; clusterMode.editLayout(context) },
                    onOpenUnits = { showUnits.value = true },
                    onOpenBmwEdiabasData = { showBmwEdiabasData.value = true },
                    onOpenAccount = { accountDialogs.showAccount.value = true },
                    onOpenTelemetryPrivacy = { accountDialogs.showTelemetryPrivacy.value = true },
                    onCheckForUpdates = { accountDialogs.showUpdateCheck.value = true },
                    currentLanguage = prefs.language,
                    showLanguageDialog = showLanguage.value,
                    onLanguageMenuOpen = { showLanguage.value = it },
                    onSelectLanguage = { savePreferences(context, preferences, prefs.copy(language = it)) },
                    onDismiss = { showSettings.value = false },
                    onSaveTheme = { themeRefusal.value = savePreferences(context, preferences, it) as? CommercialActionResult.Blocked },
                    unsupportedVehicleKey = pidRows.vehicleKey.value,
                    onResetUnsupportedList = pidRows::onResetUnsupportedList,
                    undoCount = UndoManagerHolder.restorePointCount.collectAsState().value,
                    onUndo = { UndoManagerHolder.undo() },
                    onSetHideUnsupportedSensors = {
                        savePreferences(context, preferences, preferences.value.copy(hideUnsupportedSensors = it))
                    },
                    onSetFastLoggingPreference = {
                        savePreferences(context, preferences, preferences.value.copy(fastLoggingEnabled = it))
                    },
                    onSaveCarSettings = {
                        carSettings.value = it
                        SaveCarSettings(
                            {
                                // The vehicle override is saved by this first callback. A year
                                // that is not a whole number, such as "abc", is stored as null.
                                saveVehicleOverride(
                                    context,
                                    VehicleOverride(it.year.toIntOrNull(), it.make, it.model, it.trim, it.engine)
                                )
                            },
                            it.fuelType, context, it.fuelTypeProvenance, it.transmissionType, vinAutofill::discard,
                            UiPreferenceActions, carSettings, preferences, showCarSettings, vinAutofill.showConsent, vinAutofill.conflicts,
                        )()
                    },
                    onResetDefaults = { savePreferences(context, preferences, uiPreferencesDefaults) },
                    showThemeMenu = showThemeMenu.value,
                    showCarSettingsDialog = showCarSettings.value,
                    showConfirmResetDialog = showConfirmReset.value,
                    onThemeMenuOpen = { showThemeMenu.value = it },
                    onCarSettingsOpen = { showCarSettings.value = it },
                    onConfirmResetOpen = { showConfirmReset.value = it },
                    vin = vin.value,
                    onVinChange = vinAutofill::onVinChange,
                    autofillState = vinAutofill.viewState.value,
                    onAttemptAutofill = vinAutofill::attempt,
                    onAutofillConfirm = vinAutofill::confirm,
                    onAutofillDiscard = vinAutofill::discard,
                    autofillConflicts = vinAutofill.conflicts.value,
                )
                // The consent prompt for the car-settings autofill is composed only while the
                // settings dialog is open.
                CarSettingsVinConsent(vinAutofill)
                // themeRefusal is not cleared when settings close, so a pending refusal shows
                // again when the settings dialog reopens.
                themeRefusal.value?.let {
                    AlertDialog(
                        onDismissRequest = { themeRefusal.value = null },
                        confirmButton = { TextButton(onClick = { themeRefusal.value = null }) { Text(tr(StringKey.SETTINGS_CLOSE)) } },
                        text = { Text(tr(StringKey.SETTINGS_EXPERT_MODE_REQUIRES_PLUS_SUBTITLE)) },
                    )
                }
            }
            // Shown above the dashboard until its own dismiss clears the flag.
            if (showBmwEdiabasData.value) {
                BmwEdiabasDataHost(onDismiss = { showBmwEdiabasData.value = false })
            }
            AccountDialogsHost(accountDialogs, expertMode.commercialAccess)
            // Going to settings from the service-functions page closes the page and opens the
            // settings dialog in one step.
            if (showServiceFunctions.value) {
                ServiceFunctionsRoute(
                    expertMode, adapterVoltage,
                    onOpenSettings = { showServiceFunctions.value = false; showSettings.value = true },
                    onClose = { showServiceFunctions.value = false },
                )
            }
            // The caller's adapter dialogs are drawn after the app's own dialogs, so they sit on
            // top.
            adapterDialogs()
            if (showModules.value) ModulesScreen(onDismiss = { showModules.value = false })
            // Saving persists the units first and then updates the state, which changes
            // shownLiveState and the next simulated tick, before closing the dialog.
            if (showUnits.value) {
                UnitsDialog(
                    units = units.value,
                    onDismiss = { showUnits.value = false },
                    onSave = {
                        saveUnitsPreferences(context, it)
                        units.value = it
                        showUnits.value = false
                    },
                )
            }
        }
    }
}

/** Keeps the previous preferences when the commercial gate blocks the save, and hands back the gate's result. */
private fun savePreferences(
    context: Context,
    state: MutableState<UiPreferences>,
    preferences: UiPreferences,
): CommercialActionResult<Unit> = saveUiPreferences(context, preferences).also {
    // Only Completed replaces the state. Blocked or any other result keeps the previous
    // preferences on screen, and the caller still receives the result.
    if (it is CommercialActionResult.Completed) {
        state.value = preferences
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK allows the start when the context is not an Activity.
 */
private fun openSystemSettings(context: Context, action: String) {
    context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * A null versionName becomes an empty string. The value is computed once per composition through
 * remember.
 */
private fun appVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

// Members the MainActivity forwarders call.

/** VIN autofill: drops the last autofill error. */
internal fun clearAutofillError(state: MutableState<*>) {
    (state as MutableState<String?>).value = null
}

/**
 * Flips the boolean, so each invoke toggles; two invokes in a row return it to where it started.
 */
internal fun toggleExpanded(state: MutableState<*>) {
    val expanded = state as MutableState<Boolean>
    expanded.value = !expanded.value
}

/** VIN autofill: marks a lookup as started, before its result arrives. */
internal fun setAutofillPending(state: MutableState<*>) {
    (state as MutableState<Boolean>).value = true
}

/**
 * Empties the VIN text field.
 */
internal fun clearVinField(state: MutableState<*>) {
    (state as MutableState<String>).value = ""
}

/**
 * Sets the autofill dialog flag to true.
 */
internal fun openAutofillDialog(state: MutableState<*>) {
    (state as MutableState<Boolean>).value = true
}

/**
 * Sets the autofill dialog flag to false.
 */
internal fun closeAutofillDialog(state: MutableState<*>) {
    (state as MutableState<Boolean>).value = false
}

/**
 * Car settings SAVE (the settings already in [carSettings]): the vehicle override through
 * [saveVehicle], then the fuel type, its provenance, the transmission, the redline and shift light
 * through [actions], whose stored preferences the app takes up; the VIN autofill ends with the dialog
 * (its consent prompt and conflicts drop, [endAutofill]) and the dialog closes.
 */
internal fun saveCarSettings(
    saveVehicle: Function0<*>,
    fuelType: FuelType,
    context: Context,
    fuelTypeProvenance: FuelTypeProvenance,
    transmissionType: TransmissionType,
    endAutofill: Function0<*>,
    actions: UiPreferenceActions,
    carSettings: MutableState<*>,
    preferences: MutableState<*>,
    showCarSettings: MutableState<*>,
    showConsent: MutableState<*>,
    conflicts: MutableState<*>,
) {
    // The vehicle override is written first, before any preference change or dialog state is
    // touched.
    saveVehicle()
    // Reads the car settings the caller assigned just before invoking, and passes them to the
    // preference actions, whose returned preferences replace the app's current ones.
    val settings = carSettings.value as CarSettings
    (preferences as MutableState<UiPreferences>).value =
        actions.saveCarSettings(context, fuelType, fuelTypeProvenance, transmissionType, settings)
    (showConsent as MutableState<Boolean>).value = false
    (conflicts as MutableState<List<*>>).value = emptyList<Any>()
    // Consent and conflicts are already cleared when endAutofill runs, and the car settings dialog
    // closes last.
    endAutofill()
    (showCarSettings as MutableState<Boolean>).value = false
}
