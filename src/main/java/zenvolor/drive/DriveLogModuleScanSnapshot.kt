/*
 * Records one module scan as serializable data: its phase and status, optional times, scanned
 * modules, error, attempt index, transport generations and retry details.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

/**
 * Every property except phase and status has a default, so kotlinx.serialization can decode input
 * that omits them.
 */
@Serializable
data class DriveLogModuleScanSnapshot(
    val phase: DriveLogScanPhase,
    val status: String,
    val startedAtMs: Long? = null,
    val completedAtMs: Long? = null,
    val modules: List<DriveLogModuleSnapshot> = emptyList(),
    val error: String? = null,
    val attemptIndex: Int = 0,
    val transportGenerationAtStart: Long? = null,
    val transportGenerationAtCompletion: Long? = null,
    val reconnectOccurred: Boolean = false,
    val retryReason: String? = null,
)
