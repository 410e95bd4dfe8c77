/*
 * Holds a serializable record that bundles a vehicle snapshot with optional log snapshot,
 * string-keyed info maps, sensor definitions, PID lists, a catalog version and a fast-logging
 * flag.
 */
package zenvolor.drive

import com.welrivex.dashobd.vehicle.profile.VehicleLogSnapshot
import kotlinx.serialization.Serializable

/**
 * Only vehicle is required; every other property has a default, so kotlinx.serialization accepts
 * input that omits them and fills in null, empty or false.
 */
@Serializable
data class DriveLogStartConfig(
    val vehicle: DriveLogVehicleSnapshot,
    val logSnapshot: VehicleLogSnapshot? = null,
    val appInfo: Map<String, String> = emptyMap(),
    val phoneInfo: Map<String, String> = emptyMap(),
    val adapterInfo: Map<String, String> = emptyMap(),
    val connectionInfo: Map<String, String> = emptyMap(),
    val exposedSensors: List<DriveLogSensorDefinition> = emptyList(),
    val advertisedPids: List<String> = emptyList(),
    val sensorCatalogVersion: Int? = null,
    val visiblePids: List<String> = emptyList(),
    val extraPids: List<String> = emptyList(),
    val fastLoggingEnabled: Boolean = false,
)
