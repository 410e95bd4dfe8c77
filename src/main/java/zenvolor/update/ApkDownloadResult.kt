/*
 * Outcomes of an APK download: either the finished file or the specific reason the download
 * failed.
 */
package zenvolor.update

import java.io.File

sealed class ApkDownloadResult {
    data class Success(val file: File) : ApkDownloadResult()
    data class HttpFailure(val statusCode: Int) : ApkDownloadResult()
    data class NetworkFailure(val message: String) : ApkDownloadResult()
    object Interrupted : ApkDownloadResult()
    data class SizeMismatch(val expected: Long, val actual: Long) : ApkDownloadResult()
    data class HashMismatch(val expected: String, val actual: String) : ApkDownloadResult()
    /**
     * Carries the status, content type and both byte counts of a response that was not the
     * expected package.
     */
    data class DownloadEndpointReturnedWebPage(
        val statusCode: Int,
        val contentType: String?,
        val expectedSizeBytes: Long,
        val receivedSizeBytes: Long,
    ) : ApkDownloadResult()
}
