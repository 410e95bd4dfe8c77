/*
 * Groups five Int counts by outcome; nothing here checks or sums them.
 */
package zenvolor.scanner

data class InstalledModuleExportCounts(
    val installed: Int,
    val absent: Int,
    val unavailable: Int,
    val denied: Int,
    val failed: Int,
)
