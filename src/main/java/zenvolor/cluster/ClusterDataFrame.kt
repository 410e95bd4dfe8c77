package zenvolor.cluster

import kotlinx.serialization.Serializable

/**
 * Data frame for the cluster display. Nullable readings stay null when no
 * value is available.
 */
@Serializable
data class ClusterDataFrame(
    val type: String = "data",
    val rpm: Double? = null,
    val speed: Double? = null,
    val coolant: Int? = null,
    val fuelLevel: Double? = null,
    val boost: Int? = null,
    val baro: Int? = null,
    val oilTemp: Int? = null,
    val throttle: Int? = null,
    val avgMpg: Double? = null,
    val instantMpg: Double? = null,
    val maxRpm: Int = 8000,
    val redline: Int = 6500,
    val theme: String = "#22d3ee",
    val text: String = "#f2f4f7",
    val isConnected: Boolean = false,
    val rotationDeg: Int = 0,
    val isSim: Boolean = false,
    val units: UnitsConfig? = null,
    // Gauge glow toggle and its color.
    val gaugeGlowEnabled: Boolean = true,
    val gaugeGlowColor: String = "#22C55E",
    val landscapeHome: Boolean = false,
    // Which cluster layout is rendering.
    val layout: String = "balanced",
    // Optional tilt override for the fuel gauge.
    val fuelTiltDegrees: Double? = null,
)
