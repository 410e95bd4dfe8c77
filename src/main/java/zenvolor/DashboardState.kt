/*
 * Builds the dashboard's view state: live PID rows and diagnostic text for each adapter connection
 * state, plus a drive simulator that yields the same kinds of rows and cluster frames from a
 * sample index. Real data goes through dashboardStateFor, which maps a ConnectionState to a
 * DashboardState and fills nine fixed PID rows from a map keyed by command. Simulated data starts
 * in simulatedPidSample and feeds simulatedDashboardState or simulatedClusterFrame. The simulator
 * keeps no state: each value is computed from sampleIndex alone, so the same index always gives
 * the same sample. In both paths the boost/vacuum row comes from deriveBoostVacuumDisplay, which
 * is handed 010B and 0133 strings.
 */
package zenvolor

import com.welrivex.dashobd.i18n.AppLanguage

import zenvolor.bt.ConnectionState
import zenvolor.bt.ProbeRecommendedAction
import zenvolor.bt.ProbeResult
import zenvolor.cluster.ClusterDataFrame
import zenvolor.cluster.UnitsConfig
import zenvolor.obd.DtcDescriptionCatalog
import zenvolor.ui.state.ClusterGaugeLayout
import zenvolor.ui.state.ConnectionStatus
import zenvolor.ui.state.DashboardState
import zenvolor.ui.state.LivePidRow
import zenvolor.ui.state.PressureUnit
import zenvolor.ui.state.SpeedUnit
import zenvolor.ui.state.TempUnit

import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * One simulated sample every 500 ms, matching the "2 Hz" text that simulatedDashboardState puts in
 * adapterSummary.
 */
internal const val SimulatedDashboardTickMillis = 500L

/**
 * The state shown before any adapter is chosen: all nine PID rows read "--" and no action label is
 * set.
 */
internal val disconnectedDashboardState: DashboardState = DashboardState(
    connectionStatus = ConnectionStatus.DISCONNECTED,
    adapterName = "No adapter connected",
    adapterSummary = "Pair an ELM327 Bluetooth Classic adapter to start live polling.",
    liveRows = blankPidRows(),
    diagnosticTitle = "No scan run",
    diagnosticSummary = "Connect an adapter to read stored and pending codes.",
)

internal fun resolvedVehicleVoltage(ecuVoltage: String?, adapterVoltage: String?): String? {
    // The ECU reading wins unless it is null or the "--" placeholder; for example ("--", "12.4")
    // gives "12.4", and (null, null) gives null.
    return ecuVoltage?.takeUnless { it == "--" } ?: adapterVoltage
}

internal fun simulatedDashboardState(
    sampleIndex: Int,
    pressureUnit: PressureUnit = PressureUnit.PSI,
    speedUnit: SpeedUnit = SpeedUnit.KMH,
    tempUnit: TempUnit = TempUnit.C,
): DashboardState {
    // The sample fields are whole-number strings, so parsing succeeds; 0.0 is only a guard for a
    // failed parse.
    val sample = simulatedPidSample(sampleIndex)
    val speedKmh = sample.speed.toDoubleOrNull() ?: 0.0
    val coolantC = sample.coolant.toDoubleOrNull() ?: 0.0
    val oilTempC = sample.oilTemp.toDoubleOrNull() ?: 0.0

    val speedValue = when (speedUnit) {
        SpeedUnit.KMH -> speedKmh.toInt().toString()
        // Conversion truncates and does not round; 100 km/h becomes 62.1371 and shows as "62".
        SpeedUnit.MPH -> (speedKmh * 0.621371).toInt().toString()
    }
    val coolantValue = when (tempUnit) {
        TempUnit.C -> coolantC.toInt().toString()
        // Celsius to Fahrenheit before truncation; 90 C gives 194.0 and shows as "194".
        TempUnit.F -> (coolantC * 9.0 / 5.0 + 32.0).toInt().toString()
    }
    val oilTempValue = when (tempUnit) {
        TempUnit.C -> oilTempC.toInt().toString()
        TempUnit.F -> (oilTempC * 9.0 / 5.0 + 32.0).toInt().toString()
    }

    // The simulated gauge value is relative to a fixed 101 kPa barometric reading.
    val derivedBoostVacuum = sample.boostVacuum.toDoubleOrNull()?.let {
        // The gauge value g is turned into a MAP string of g + 101 and a baro string of 101, so a
        // MAP minus baro difference gives g back; for g = -30 the map holds "71.0" and "101.0".
        deriveBoostVacuumDisplay(
            mapOf(
                "010B" to (it + 101.0).toString(),
                "0133" to 101.0.toString(),
            ),
            pressureUnit,
        )
    } ?: BoostVacuumDisplay(name = "Boost/Vacuum", value = "--", unit = "")
    val baseRows = v1PidRows(
        rpm = sample.rpm,
        speed = speedValue,
        coolant = coolantValue,
        maf = sample.maf,
        throttle = sample.throttle,
        boostVacuum = derivedBoostVacuum,
        oilTemp = oilTempValue,
        fuelLevel = sample.fuelLevel,
        batteryVoltage = sample.batteryVoltage,
    )
    // v1PidRows always labels speed km/h and both temperatures C, so after converting the values
    // these three rows get the unit labels of the chosen units. The boost row keeps the unit that
    // deriveBoostVacuumDisplay supplied.
    val updatedRows = baseRows.map { row ->
        when (row.command) {
            "0105" -> row.copy(unit = tempUnit.label)
            "010D" -> row.copy(unit = speedUnit.label)
            "015C" -> row.copy(unit = tempUnit.label)
            else -> row
        }
    }

    return DashboardState(
        connectionStatus = ConnectionStatus.CONNECTED,
        adapterName = "SIMULATED ELM327",
        adapterSummary = "Drive model active at 2 Hz.",
        liveRows = updatedRows,
        diagnosticTitle = "No codes in simulated session",
        diagnosticSummary = "Stored and pending code reads are idle.",
    )
}

/**
 * By default liveValues holds only RPM under 010C, or is empty when rpm is null.
 */
internal fun dashboardStateFor(
    connectionState: ConnectionState,
    adapter: PairedBluetoothAdapter,
    rpm: Int?,
    liveValues: Map<String, String> = rpm?.let { mapOf("010C" to it.toString()) }.orEmpty(),
    dtcCodes: List<String> = emptyList(),
    language: AppLanguage = AppLanguage.EN,
): DashboardState {
    // rpm is merged only when the map has no 010C entry, so an explicit 010C value wins; for
    // example rpm = 800 with {"010D": "40"} adds "010C" to "800".
    val normalizedLiveValues = if (rpm != null && !liveValues.containsKey("010C")) {
        liveValues + ("010C" to rpm.toString())
    } else {
        liveValues
    }
    // Only Connected and Polling fill rows from live values and report DTCs; every other state
    // shows blank rows and a fixed diagnostic text.
    return when (connectionState) {
        ConnectionState.Disconnected -> DashboardState(
            connectionStatus = ConnectionStatus.DISCONNECTED,
            adapterName = adapter.name,
            adapterSummary = "${adapter.address}\nReady to open RFCOMM socket.",
            adapterActionLabel = "CONNECT",
            liveRows = blankPidRows(),
            diagnosticTitle = "Adapter discovery ready",
            diagnosticSummary = "ZenvoLor has not opened an ELM327 socket yet.",
        )

        is ConnectionState.Connecting -> DashboardState(
            connectionStatus = ConnectionStatus.CONNECTING,
            adapterName = adapter.name,
            adapterSummary = "${adapter.address}\nStep: ${connectionState.step}",
            adapterActionLabel = "CANCEL",
            liveRows = blankPidRows(),
            diagnosticTitle = "Adapter discovery ready",
            diagnosticSummary = "Initializing ELM327. PID polling has not started.",
        )

        // Each stored code appears on its own line as "code - description" in the requested
        // language, and the diagnostic action is enabled only when at least one code exists.
        ConnectionState.Connected -> DashboardState(
            connectionStatus = ConnectionStatus.CONNECTED,
            adapterName = adapter.name,
            adapterSummary = "${adapter.address}\nRFCOMM socket open. Polling Mode 01 PIDs.",
            adapterActionLabel = "DISCONNECT",
            liveRows = v1PidRows(normalizedLiveValues),
            diagnosticTitle = if (dtcCodes.isEmpty()) "No stored codes" else "${dtcCodes.size} stored codes",
            diagnosticSummary = if (dtcCodes.isEmpty()) "Mode 03 read returned no stored DTCs." else dtcCodes.joinToString("\n") { "$it - ${DtcDescriptionCatalog.descriptionFor(it, language)}" },
            diagnosticActionEnabled = dtcCodes.isNotEmpty(),
        )

        // Same rows and DTC text as Connected; only the status and the summary line differ.
        ConnectionState.Polling -> DashboardState(
            connectionStatus = ConnectionStatus.POLLING,
            adapterName = adapter.name,
            adapterSummary = "${adapter.address}\nLive polling active.",
            adapterActionLabel = "DISCONNECT",
            liveRows = v1PidRows(normalizedLiveValues),
            diagnosticTitle = if (dtcCodes.isEmpty()) "No stored codes" else "${dtcCodes.size} stored codes",
            diagnosticSummary = if (dtcCodes.isEmpty()) "Mode 03 read returned no stored DTCs." else dtcCodes.joinToString("\n") { "$it - ${DtcDescriptionCatalog.descriptionFor(it, language)}" },
            diagnosticActionEnabled = dtcCodes.isNotEmpty(),
        )

        is ConnectionState.Reconnecting -> DashboardState(
            connectionStatus = ConnectionStatus.RECONNECTING,
            adapterName = adapter.name,
            adapterSummary = "${adapter.address}\nStep: ${connectionState.step}",
            adapterActionLabel = "CANCEL",
            liveRows = blankPidRows(),
            diagnosticTitle = "Connection dropped",
            diagnosticSummary = "Attempting to restore ELM327 link.",
        )

        is ConnectionState.VehicleLost -> DashboardState(
            connectionStatus = ConnectionStatus.RECONNECTING,
            adapterName = adapter.name,
            adapterSummary = "${adapter.address}\n${connectionState.step}",
            adapterActionLabel = "DISCONNECT",
            liveRows = blankPidRows(),
            diagnosticTitle = "Vehicle not responding",
            diagnosticSummary = "The adapter is still connected. ZenvoLor will resume automatically when the ECU wakes.",
        )

        is ConnectionState.Error -> DashboardState(
            connectionStatus = ConnectionStatus.ERROR,
            adapterName = adapter.name,
            adapterSummary = "${adapter.address}\n${friendlyAdapterErrorMessage(connectionState.message, connectionState.probeResult)}",
            adapterActionLabel = friendlyAdapterErrorActionLabel(connectionState.message, connectionState.probeResult),
            liveRows = blankPidRows(),
            diagnosticTitle = "Adapter discovery ready",
            diagnosticSummary = connectionState.probeResult?.technicalMessage ?: "Last connection attempt did not complete.",
        )
    }
}

/**
 * Blank rows keep the same nine commands and order as live rows, with "--" values and an empty
 * boost unit.
 */
private fun blankPidRows(): List<LivePidRow> = v1PidRows(
    rpm = "--",
    speed = "--",
    coolant = "--",
    maf = "--",
    throttle = "--",
    boostVacuum = BoostVacuumDisplay(name = "Boost/Vacuum", value = "--", unit = ""),
    oilTemp = "--",
    fuelLevel = "--",
    batteryVoltage = "--",
)

/**
 * Fixed row order and Mode 01 commands; units are metric here and callers relabel them when the
 * user picks other units.
 */
private fun v1PidRows(
    rpm: String,
    speed: String,
    coolant: String,
    maf: String,
    throttle: String,
    boostVacuum: BoostVacuumDisplay,
    oilTemp: String,
    fuelLevel: String,
    batteryVoltage: String,
): List<LivePidRow> = listOf(
    LivePidRow("RPM", "010C", rpm, "rpm"),
    LivePidRow("Vehicle Speed", "010D", speed, "km/h"),
    LivePidRow("Coolant Temp", "0105", coolant, "C"),
    LivePidRow("MAF Rate", "0110", maf, "g/s"),
    LivePidRow("Throttle", "0111", throttle, "%"),
    LivePidRow(boostVacuum.name, "010B", boostVacuum.value, boostVacuum.unit),
    LivePidRow("Oil Temp", "015C", oilTemp, "C"),
    LivePidRow("Fuel Level", "012F", fuelLevel, "%"),
    LivePidRow("Battery Voltage", "0142", batteryVoltage, "V"),
)

/**
 * Missing commands show "--"; the boost row gets the whole map so that deriveBoostVacuumDisplay
 * can read every key it needs.
 */
private fun v1PidRows(values: Map<String, String>): List<LivePidRow> = v1PidRows(
    rpm = values["010C"] ?: "--",
    speed = values["010D"] ?: "--",
    coolant = values["0105"] ?: "--",
    maf = values["0110"] ?: "--",
    throttle = values["0111"] ?: "--",
    boostVacuum = deriveBoostVacuumDisplay(values),
    oilTemp = values["015C"] ?: "--",
    fuelLevel = values["012F"] ?: "--",
    batteryVoltage = values["0142"] ?: "--",
)

/**
 * An explicit probe result is preferred; otherwise one is built from the raw message by
 * ProbeResult.fromLegacyMessage.
 */
private fun friendlyAdapterErrorMessage(rawMessage: String, probeResult: ProbeResult?): String =
    (probeResult ?: ProbeResult.fromLegacyMessage(rawMessage)).userMessage

/**
 * CHANGE_ADAPTER and UNSUPPORTED share one label, and any action not listed falls through to
 * "RETRY".
 */
private fun friendlyAdapterErrorActionLabel(rawMessage: String, probeResult: ProbeResult?): String =
    when ((probeResult ?: ProbeResult.fromLegacyMessage(rawMessage)).recommendedAction) {
        ProbeRecommendedAction.OPEN_BLUETOOTH_SETTINGS -> "OPEN BLUETOOTH SETTINGS"
        ProbeRecommendedAction.OPEN_SETTINGS -> "OPEN SETTINGS"
        ProbeRecommendedAction.CHANGE_ADAPTER, ProbeRecommendedAction.UNSUPPORTED -> "CHANGE ADAPTER"
        else -> "RETRY"
    }

/**
 * Each channel is a base value plus slow sine waves and smoothed noise, clamped to a range. Later
 * channels use earlier ones (speed uses throttle, rpm uses speed and throttle, oil temp uses
 * coolant, MAF and voltage use rpm and throttle), so the order of computation matters.
 */
internal fun simulatedPidSample(sampleIndex: Int): SimulatedPidSample {
    val t = sampleIndex.toDouble()
    val throttle = clamp(
        18.0 + sin(t * 0.09) * 12.0 + sin(t * 0.028 + 1.3) * 9.0 + smoothNoise(sampleIndex, 11) * 2.0,
        2.0,
        72.0,
    )
    val rawSpeed = clamp(
        42.0 + sin(t * 0.027 - 0.9) * 24.0 + sin(t * 0.009 + 2.1) * 14.0 + throttle * 0.52,
        0.0,
        132.0,
    )
    // Worked example before sine and noise: speed 60 and throttle 20 give 760 + 1860 + 380 = 3000
    // rpm.
    val rpm = clamp(
        760.0 + rawSpeed * 31.0 + throttle * 19.0 + sin(t * 0.08 + 0.4) * 120.0 + smoothNoise(sampleIndex, 29) * 26.0,
        0.0,
        14000.0,
    )
    // The warm-up term grows by 0.05 per sample until it caps at 18 after 360 samples, about 180 s
    // at the 500 ms tick.
    val coolant = clamp(
        74.0 + min(18.0, t * 0.05) + sin(t * 0.013) * 1.0 + smoothNoise(sampleIndex, 37) * 0.2,
        70.0,
        98.0,
    )
    val oilTemp = clamp(
        78.0 + min(20.0, t * 0.045) + (coolant - 82.0) * 0.26 + sin(t * 0.012 + 1.1) * 0.8 + smoothNoise(sampleIndex, 43) * 0.24,
        72.0,
        104.0,
    )
    // Fuel drops by up to 18 points, reaching the cap after 1500 samples.
    val fuelLevel = clamp(
        65.0 - min(18.0, t * 0.012) + sin(t * 0.006 + 0.9) * 1.6 + smoothNoise(sampleIndex, 47) * 0.18,
        0.0,
        100.0,
    )
    // With rpm 3000 and throttle 20 the base is 1.5 + 4.84 + 1.7 = 8.04 g/s.
    val maf = clamp(
        1.5 + (rpm / 620.0) + throttle * 0.085 + smoothNoise(sampleIndex, 53) * 0.14,
        1.9,
        68.0,
    )
    // Passing this sample's throttle and rpm keeps boost consistent with the other channels
    // instead of recomputing them.
    val boostVacuum = simulatedBoostVacuumKpa(sampleIndex, throttle = throttle, rpm = rpm)
    // Voltage sags above 2500 rpm; at 5900 rpm and zero throttle the base is 14.15 - 1.0 = 13.15
    // V.
    val voltage = clamp(
        14.15 - throttle * 0.0048 - max(0.0, (rpm - 2500.0) / 3400.0) + sin(t * 0.06 + 0.5) * 0.04 + smoothNoise(sampleIndex, 79) * 0.01,
        12.6,
        14.6,
    )
    return SimulatedPidSample(
        rpm = rpm.toInt().toString(),
        speed = rawSpeed.toInt().toString(),
        coolant = coolant.toInt().toString(),
        maf = String.format(Locale.US, "%.1f", maf),
        throttle = throttle.toInt().toString(),
        boostVacuum = boostVacuum.toInt().toString(),
        oilTemp = oilTemp.toInt().toString(),
        fuelLevel = fuelLevel.toInt().toString(),
        batteryVoltage = String.format(Locale.US, "%.2f", voltage),
    )
}

internal fun simulatedClusterFrame(
    sampleIndex: Int,
    rotationDeg: Int = 0,
    units: UnitsConfig? = null,
    theme: String = "#22d3ee",
    text: String = "#f2f4f7",
    gaugeGlowEnabled: Boolean = true,
    gaugeGlowColor: String = theme,
    landscapeHome: Boolean = false,
    layout: String = ClusterGaugeLayout.BALANCED.key,
    fuelTiltDegrees: Double = 0.0,
): ClusterDataFrame {
    val sample = simulatedPidSample(sampleIndex)
    val speedKmh = sample.speed.toDoubleOrNull() ?: 0.0
    // When MAF cannot be parsed, 2.0 is used so the division below stays defined.
    val mafGs = sample.maf.toDoubleOrNull() ?: 2.0
    val boostVacuumKpa = sample.boostVacuum.toIntOrNull() ?: 0
    // The value is speed in mph times 11.43 divided by MAF, capped at 80; 60 km/h with 8.0 g/s
    // gives 37.28 × 11.43 / 8.0 ≈ 53.3.
    val engineLoad = if (mafGs > 0.1) {
        (speedKmh * 0.621371 * 11.43 / mafGs).coerceIn(0.0, 80.0)
    } else {
        0.0
    }
    // Baro is fixed at 101 and boost carries the raw simulated gauge kPa; the frame is always
    // marked connected and simulated.
    return ClusterDataFrame(
        rpm = sample.rpm.toDoubleOrNull(),
        speed = speedKmh,
        coolant = sample.coolant.toIntOrNull(),
        fuelLevel = sample.fuelLevel.toDoubleOrNull(),
        boost = boostVacuumKpa,
        baro = 101,
        oilTemp = sample.oilTemp.toIntOrNull(),
        instantMpg = engineLoad,
        theme = theme,
        text = text,
        isConnected = true,
        rotationDeg = rotationDeg,
        isSim = true,
        units = units,
        gaugeGlowEnabled = gaugeGlowEnabled,
        gaugeGlowColor = gaugeGlowColor,
        landscapeHome = landscapeHome,
        layout = layout,
        fuelTiltDegrees = fuelTiltDegrees,
    )
}

/**
 * When throttle or rpm is null, the same formulas as simulatedPidSample are repeated here, so both
 * copies must change together to stay in step.
 */
internal fun simulatedBoostVacuumKpa(
    sampleIndex: Int,
    throttle: Double? = null,
    rpm: Double? = null,
): Double {
    val t = sampleIndex.toDouble()
    val throttlePct = throttle ?: clamp(
        18.0 + sin(t * 0.09) * 12.0 + sin(t * 0.028 + 1.3) * 9.0 + smoothNoise(sampleIndex, 11) * 2.0,
        2.0,
        72.0,
    )
    val rpmValue = rpm ?: clamp(
        760.0 + clamp(
            42.0 + sin(t * 0.027 - 0.9) * 24.0 + sin(t * 0.009 + 2.1) * 14.0 + throttlePct * 0.52,
            0.0,
            132.0,
        ) * 31.0 + throttlePct * 19.0 + sin(t * 0.08 + 0.4) * 120.0 + smoothNoise(sampleIndex, 29) * 26.0,
        0.0,
        14000.0,
    )
    // Boost adds 1.22 kPa per throttle percent and vacuum adds 1 kPa per 125 rpm above 1000. For
    // throttle 20 and rpm 3000 the result is -52 + 24.4 + 16 = -11.6 kPa before noise.
    val boostKpa = throttlePct * 1.22
    val vacuumKpa = (rpmValue - 1000.0) / 125.0
    return clamp(-52.0 + boostKpa + vacuumKpa + smoothNoise(sampleIndex, 61) * 1.0, -62.0, 118.0)
}

private fun clamp(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)

/**
 * Noise at the five neighbouring indices is weighted 1-2-3-2-1. The weights sum to 9, so the
 * result stays within [-1, 1], and because neighbouring windows overlap, consecutive samples
 * change gradually. Each channel uses its own salt so the channels do not move together.
 */
private fun smoothNoise(sampleIndex: Int, salt: Int): Double {
    val weighted = noise(sampleIndex - 2, salt) +
        noise(sampleIndex - 1, salt) * 2.0 +
        noise(sampleIndex, salt) * 3.0 +
        noise(sampleIndex + 1, salt) * 2.0 +
        noise(sampleIndex + 2, salt)
    return weighted / 9.0
}

// Deterministic pseudo-random value in [-1, 1] from a linear congruential step.
private fun noise(value: Int, salt: Int): Double {
    // The multiply runs in Long and the mask keeps the low 31 bits, so the result is never
    // negative, even for negative indices.
    val mixed = (value * 1103515245L + 12345L + salt * 7919L) and Int.MAX_VALUE.toLong()
    // Maps 0..Int.MAX_VALUE linearly onto -1.0..1.0.
    return (mixed.toDouble() / Int.MAX_VALUE.toDouble()) * 2.0 - 1.0
}
