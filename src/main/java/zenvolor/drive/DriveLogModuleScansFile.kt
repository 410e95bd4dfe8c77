package zenvolor.drive

import kotlinx.serialization.Serializable

/**
 * Content of module_scans.json: every module scan of the session, in the order they were added.
 */
@Serializable
internal data class DriveLogModuleScansFile(
    val scans: List<DriveLogModuleScanSnapshot>,
)
