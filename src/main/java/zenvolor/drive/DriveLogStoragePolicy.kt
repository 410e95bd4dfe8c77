/*
 * Holds one size limit, maxUncompressedBytes, which defaults to 192 × 1024 × 1024 = 201,326,592
 * bytes (192 MiB).
 */
package zenvolor.drive

data class DriveLogStoragePolicy(
    val maxUncompressedBytes: Long = 192L * 1024L * 1024L,
)
