package zenvolor.drive

import kotlinx.serialization.Serializable

/**
 * DTC read-out of one module in a drive-log module scan. verified is true only when the module
 * answered, so its code lists are complete.
 */
@Serializable
data class DriveLogModuleSnapshot(
    val moduleId: String,
    val verified: Boolean,
    val confirmedCodes: List<String> = emptyList(),
    val pendingCodes: List<String> = emptyList(),
    val permanentCodes: List<String> = emptyList(),
)
