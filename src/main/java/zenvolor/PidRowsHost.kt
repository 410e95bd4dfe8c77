package zenvolor

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.LivePidDemand
import zenvolor.bt.LivePidDemandSource
import zenvolor.dashboard.DashboardPidRowConfigurationHost
import zenvolor.db.AppDatabase
import zenvolor.entitlement.CommercialActionResult
import zenvolor.obd.PidCatalogLoader
import zenvolor.ui.settings.SensorOption
import zenvolor.ui.settings.SensorPickerDialog
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.ConnectionStatus
import zenvolor.ui.state.DashboardState
import zenvolor.ui.state.UnitsPreferences

/**
 * The dashboard's sensor rows: the configured row commands (DashboardPidRowConfigurationHost), the
 * live values projected onto them, the rows the connection polls (its VISIBLE demand) and the
 * vehicle's unsupported sensors (NO DATA answers the poll recorded) with their restore. A sensor
 * suppressed for the session only is hidden too, yet stays in the demand: the poll decides when it
 * is asked again.
 */
internal class PidRows(
    private val context: Context,
    private val scope: CoroutineScope,
    val commands: MutableState<List<String>>,
    val pickerIndex: MutableState<Int?>,
    val vehicleKey: State<String?>,
    private val unsupported: State<Set<String>>,
    private val sessionUnsupported: State<Set<String>>,
    private val liveValues: State<Map<String, String>>,
) {
    private val host = DashboardPidRowConfigurationHost(context)

    val unsupportedCommands: Set<String> get() = unsupported.value + sessionUnsupported.value

    val assignableSensorCount: Int get() = PidCatalogLoader.activeAssignableCommandsOrEmpty().size

    /** Rows not hidden as unsupported: what the dashboard shows and the connection polls. */
    fun shownCommands(hideUnsupported: Boolean): List<String> =
        commands.value.filter { !hideUnsupported || it !in unsupported.value }

    /** [state] with the configured rows; values only while the adapter is live. */
    fun dashboardState(state: DashboardState, units: UnitsPreferences, car: CarSettings): DashboardState {
        val live = state.connectionStatus == ConnectionStatus.CONNECTED || state.connectionStatus == ConnectionStatus.POLLING
        val repository = ConnectionRepositoryHolder.repository
        return state.copy(
            liveRows = host.project(
                commands = commands.value,
                liveValues = if (live) liveValues.value else emptyMap(),
                connectionStatus = state.connectionStatus,
                fuelType = car.fuelType,
                pressureUnit = units.pressure,
                speedUnit = units.speed,
                tempUnit = units.temperature,
                samples = if (live) repository.liveSamples.value else emptyMap(),
            ),
        )
    }

    /** A row's name (or ADD SENSOR, one past the last row) opens the sensor picker for it. */
    fun onPidRowNameTap(index: Int) {
        pickerIndex.value = index
    }

    fun pickerOptions(): List<SensorOption> = PidCatalogLoader.getAssignable()
        .filter { it.command !in commands.value }
        .map { SensorOption(command = it.command, name = it.name, unit = it.unit) }

    fun onPick(index: Int, command: String) {
        pickerIndex.value = null
        if (index < commands.value.size) {
            commands.value = host.replaceBasicSensor(index, command)
        } else {
            saveCustom(commands.value + command)
        }
    }

    fun onRemovePidRow(index: Int) {
        saveCustom(commands.value.filterIndexed { i, _ -> i != index })
    }

    fun onReorderPidRows(fromIndex: Int, toIndex: Int) {
        saveCustom(commands.value.toMutableList().apply { add(toIndex, removeAt(fromIndex)) })
    }

    fun onRestoreUnsupported(command: String) {
        ConnectionRepositoryHolder.repository.restoreSessionUnsupported(command)
        val key = vehicleKey.value ?: return
        scope.launch { restoreUnsupportedSensor(key, command) }
    }

    /** Settings' RESET UNSUPPORTED LIST: the vehicle's learned unsupported sensors are cleared. */
    fun onResetUnsupportedList() {
        val key = vehicleKey.value ?: return
        scope.launch { clearUnsupportedSensors(key) }
    }

    /** Kept as it was when the gate blocks custom layouts. */
    private fun saveCustom(rows: List<String>) {
        (host.saveCustomRows(rows) as? CommercialActionResult.Completed)?.let { commands.value = it.value }
    }

    fun liveValuesForPicker(): Map<String, String> = liveValues.value
}

/** [reloadKey] changes when the rows may have been written elsewhere (a garage slot applied). */
@Composable
internal fun rememberPidRows(reloadKey: Any?): PidRows {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = ConnectionRepositoryHolder.repository
    val vehicleKey = repository.vehicleKey.collectAsState()
    val liveValues = repository.liveValues.collectAsState()
    val sessionUnsupported = repository.sessionUnsupportedCommands.collectAsState()
    val key = vehicleKey.value
    val unsupported = remember(key) {
        key?.let { AppDatabase.getDb().unsupportedSensorDao().observeCommands(it).map { commands -> commands.toSet() } }
            ?: flowOf(emptySet())
    }.collectAsState(emptySet())
    val commands = remember(reloadKey) { mutableStateOf(DashboardPidRowConfigurationHost(context).load()) }
    val pickerIndex = remember { mutableStateOf<Int?>(null) }
    return remember(commands) {
        PidRows(context, scope, commands, pickerIndex, vehicleKey, unsupported, sessionUnsupported, liveValues)
    }
}

/** Keeps the connection's VISIBLE demand on the shown rows, and shows the sensor picker. */
@Composable
internal fun PidRowsHost(rows: PidRows, hideUnsupported: Boolean) {
    val shown = rows.shownCommands(hideUnsupported)
    LaunchedEffect(shown) {
        ConnectionRepositoryHolder.livePidSubscriptions.updateVisible(
            shown.mapNotNullTo(linkedSetOf()) { command ->
                PidCatalogLoader.getByCommand()[command]
                    ?.let { LivePidDemand(it.pidCommand, it.pollTier, LivePidDemandSource.VISIBLE) }
            },
        )
    }
    val index = rows.pickerIndex.value ?: return
    SensorPickerDialog(
        options = rows.pickerOptions(),
        liveValues = rows.liveValuesForPicker(),
        onDismiss = { rows.pickerIndex.value = null },
        onSelect = { rows.onPick(index, it.command) },
    )
}
