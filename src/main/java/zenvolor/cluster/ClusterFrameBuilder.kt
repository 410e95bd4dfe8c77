package zenvolor.cluster

import zenvolor.bt.ConnectionState
import zenvolor.ui.state.UiPreferences
import kotlin.math.roundToInt

/**
 * Maps live telemetry + connection state into a [ClusterDataFrame].
 *
 * Instant MPG derivation:
 *   1. If PID 5E (fuel rate) available:  MPG = (speed_mph * 3.785) / (fuel_rate_lph)
 *   2. Else if MAF available:            MPG = (speed_mph * 11.43) / maf_gs  [gasoline; 12.96 for diesel]
 *   3. Else null
 *
 * Average MPG uses an exponential weighted moving average (alpha=0.005).
 */
object ClusterFrameBuilder {

    private const val LITERS_PER_US_GALLON = 3.785411784

    enum class FuelType { GAS, DIESEL }

    fun build(
        connectionState: ConnectionState,
        liveValues: Map<String, String>,
        preferences: UiPreferences,
        previousAvgMpg: Double?,
        rotationDeg: Int = 0,
        fuelType: FuelType = FuelType.GAS,
        units: UnitsConfig? = null,
        fuelTiltDegrees: Double = 0.0,
        activeCommands: Set<String>? = null  // if non-null, only include these keys in frame
    ): ClusterDataFrame {
        // When activeCommands is provided, filter liveValues to only poller-active keys.
        val map = if (activeCommands != null) liveValues.filterKeys { it in activeCommands } else liveValues
        // Polling also counts as connected, not only Connected.
        val connected = connectionState is ConnectionState.Connected ||
                connectionState is ConnectionState.Polling

        // Core live fields — null when no data received yet
        val rpm = map["010C"]?.toDoubleOrNull()
        val speedKph = map["010D"]?.toDoubleOrNull()
        val coolantC = map["0105"].roundedIntOrNull()
        val fuelPct = map["012F"]?.toDoubleOrNull()
        val mapKpa = map["010B"]?.toDoubleOrNull()
        val baroKpa = map["0133"]?.toDoubleOrNull()
        // Boost is gauge pressure, manifold minus barometric: 150 kPa MAP at 100 kPa baro gives
        // 50. It stays null unless both readings are present.
        val boostKpa = if (mapKpa != null && baroKpa != null) (mapKpa - baroKpa).roundToInt() else null
        val iatMbar = baroKpa?.roundToInt()
        val oilTempC = map["015C"].roundedIntOrNull()
        val mafGs = map["0110"]?.toDoubleOrNull()
        val throttlePct = map["0111"].roundedIntOrNull()
        val fuelRateLph = map["015E"]?.toDoubleOrNull()

        val instantMpg = deriveInstantMpg(speedKph, mafGs, fuelRateLph, fuelType)
        val avgMpg = deriveAvgMpg(previousAvgMpg, instantMpg)

        // RPM thresholds: use user-configured redline if available, else fuel-type defaults
        val redline = preferences.redlineRpm
            ?: if (fuelType == FuelType.DIESEL) 4200 else 6500
        val maxRpm = if (fuelType == FuelType.DIESEL) 5500 else 8000

        // Glow falls back to the graph colour when no glow colour is set.
        val glowHex = preferences.gaugeGlowColorHex ?: preferences.graphColorHex

        return ClusterDataFrame(
            rpm = rpm,
            speed = speedKph,
            coolant = coolantC,
            fuelLevel = fuelPct,
            boost = boostKpa,
            baro = iatMbar,
            oilTemp = oilTempC,
            throttle = throttlePct,
            avgMpg = avgMpg,
            instantMpg = instantMpg,
            maxRpm = maxRpm,
            redline = redline,
            theme = preferences.graphColorHex,
            text = preferences.textColorHex,
            isConnected = connected,
            rotationDeg = rotationDeg,
            units = units,
            gaugeGlowEnabled = preferences.gaugeGlowEnabled,
            gaugeGlowColor = glowHex,
            landscapeHome = preferences.clusterLandscapeHomeEnabled,
            layout = preferences.clusterGaugeLayout.key,
            fuelTiltDegrees = fuelTiltDegrees
        )
    }

    private fun deriveInstantMpg(
        speedKph: Double?,
        mafGs: Double?,
        fuelRateLph: Double?,
        fuelType: FuelType
    ): Double? {
        speedKph ?: return null
        // Fuel rate takes priority over MAF whenever PID 5E has a value, even if MAF is also
        // present.
        return if (fuelRateLph != null) {
            // Use fuel rate — convert speed to mph, fuel rate to gal/h
            val speedMph = speedKph * 0.621371
            if (fuelRateLph <= 0.0) { if (speedMph > 0.0) 80.0 else 0.0 }  // coast: 80=max, 0=idle
            else (speedMph * LITERS_PER_US_GALLON / fuelRateLph).coerceIn(0.0, 80.0)
        } else if (mafGs != null && mafGs > 0.0) {
            // MAF fallback: fuel-specific conversion factor
            val afRatio = when (fuelType) { FuelType.DIESEL -> 12.96; FuelType.GAS -> 11.43 }
            // Example: 100 km/h is 62.14 mph, and with 20 g/s MAF on gas that gives 62.14 × 11.43
            // / 20 ≈ 35.5 MPG.
            val speedMph = speedKph * 0.621371
            (speedMph * afRatio / mafGs).coerceIn(0.0, 80.0)
        } else null
    }

    private fun deriveAvgMpg(prev: Double?, instant: Double?): Double? {
        // A missing instant value leaves the average unchanged, and the first valid sample seeds
        // it directly.
        instant ?: return prev
        if (prev == null) return instant
        // EWMA with alpha=0.005
        val alpha = 0.005
        // Each sample moves the average 0.5% of the gap, so 30 then 40 gives 30.05. About 200
        // samples cover roughly 63% of a step change.
        return (prev + alpha * (instant - prev)).coerceIn(0.0, 80.0)
    }
}

/**
 * Non-numeric text yields null, and halves round up, so "87.5" becomes 88.
 */
private fun String?.roundedIntOrNull(): Int? = this?.toDoubleOrNull()?.roundToInt()
