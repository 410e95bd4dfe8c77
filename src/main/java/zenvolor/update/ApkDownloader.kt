/*
 * Suspending contract to fetch an APK into destination, given its expected size and SHA-256.
 */
package zenvolor.update

import java.io.File

interface ApkDownloader {
    suspend fun download(
        url: String,
        expectedSizeBytes: Long,
        expectedSha256: String,
        destination: File,
    ): ApkDownloadResult
}
