/*
 * Carries the metadata kept for one drive log (start and end times, vehicle, app, phone, adapter
 * and connection details, sensor definitions, PID lists and end status) as a kotlinx-serializable
 * data class.
 */
package zenvolor.drive

import com.welrivex.dashobd.vehicle.profile.VehicleLogSnapshot
import kotlinx.serialization.Serializable

/**
 * Only loggingMode has a default, so decoded data without it reads as "normal"; every other
 * property, even the nullable ones, lacks a default and must be present.
 */
@Serializable
internal data class DriveLogMetadataFile(
    val schemaVersion: Int,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val vehicle: DriveLogVehicleSnapshot,
    val vehicleSnapshot: VehicleLogSnapshot?,
    val appInfo: Map<String, String>,
    val phoneInfo: Map<String, String>,
    val adapterInfo: Map<String, String>,
    val connectionInfo: Map<String, String>,
    val exposedSensors: List<DriveLogSensorDefinition>,
    val advertisedPids: List<String>,
    val sensorCatalogVersion: Int?,
    val visiblePids: List<String>,
    val extraPids: List<String>,
    val supportedPids: List<String>,
    val endedReason: String,
    val loggingMode: String = "normal",
    val postScanStatus: String
)
