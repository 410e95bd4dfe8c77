/*
 * Serializable record of one acquisition fault: its type, command, generation, and request and
 * detection times in milliseconds.
 */
package zenvolor.obd

import kotlinx.serialization.Serializable

@Serializable
data class PidAcquisitionFault(
    val type: PidAcquisitionFaultType,
    val command: String,
    val generation: Long,
    val requestedAtMs: Long,
    val detectedAtMs: Long
)
