/*
 * Downloads an update APK over HTTP into a destination file and checks it against an expected byte
 * size and SHA-256 hash. download rejects URLs the allowedUrl predicate refuses, then streams the
 * response through processResponse, which writes each chunk to disk while feeding the same bytes
 * to the digest. Every failed outcome deletes the destination file before returning a result or
 * rethrowing cancellation. On Success the destination file holds bytes that match both the
 * expected size and the expected hash.
 */
package zenvolor.update

import zenvolor.update.manifest.UpdateManifestContract
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.text.Charsets
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Both timeouts apply to connecting and to socket reads, so a stalled stream fails after timeoutMs
 * rather than hanging.
 */
class KtorApkDownloader(
    private val timeoutMs: Int = 30_000,
    private val allowedUrl: (String) -> Boolean = UpdateManifestContract::isCanonicalApkUrl,
) : ApkDownloader {

    private val client = HttpClient(Android) {
        // With redirects off, a 3xx answer is not a success status and ends as HttpFailure
        // carrying that code.
        followRedirects = false
        engine {
            connectTimeout = timeoutMs
            socketTimeout = timeoutMs
        }
    }

    override suspend fun download(
        url: String,
        expectedSizeBytes: Long,
        expectedSha256: String,
        destination: File,
    ): ApkDownloadResult {
        // The URL is checked before any request is made, so a refused source never touches the
        // network.
        if (!allowedUrl(url)) {
            cleanup(destination)
            return ApkDownloadResult.NetworkFailure("unsupported update source")
        }

        return try {
            client.prepareGet(url) {
                // Asking for identity encoding keeps the received bytes equal to the file bytes,
                // so the size and hash checks compare against the raw APK.
                header(HttpHeaders.AcceptEncoding, "identity")
            }.execute { response ->
                processResponse(
                    response = response,
                    expectedSizeBytes = expectedSizeBytes,
                    expectedSha256 = expectedSha256,
                    destination = destination,
                )
            }
        } catch (e: IOException) {
            // Only IOException becomes NetworkFailure. Any other exception from the request
            // propagates unchanged.
            cleanup(destination)
            ApkDownloadResult.NetworkFailure(e.message ?: "network error")
        }
    }

    @OptIn(InternalAPI::class)
    private suspend fun processResponse(
        response: HttpResponse,
        expectedSizeBytes: Long,
        expectedSha256: String,
        destination: File,
    ): ApkDownloadResult {
        try {
            if (!response.status.isSuccess()) {
                cleanup(destination)
                return ApkDownloadResult.HttpFailure(response.status.value)
            }

            // A header such as "text/html; charset=utf-8" matches here and is rejected before any
            // body is read, so receivedSizeBytes is 0.
            val contentType = response.headers[HttpHeaders.ContentType]
            if (contentType?.contains("text/html", ignoreCase = true) == true) {
                cleanup(destination)
                return ApkDownloadResult.DownloadEndpointReturnedWebPage(
                    statusCode = response.status.value,
                    contentType = contentType,
                    expectedSizeBytes = expectedSizeBytes,
                    receivedSizeBytes = 0L,
                )
            }

            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(STREAM_BUFFER_SIZE)
            var totalBytes = 0L
            var detectedHtml = false
            val channel = response.rawContent

            // Opening the stream creates or truncates the destination even if the body is empty.
            // An empty body then fails the size check unless zero bytes were expected.
            FileOutputStream(destination).use { out ->
                while (true) {
                    val read = channel.readAvailable(buffer, 0, buffer.size)
                    if (read == -1) break
                    if (read > 0) {
                        // Only the first non-empty chunk is sniffed, because totalBytes is still 0
                        // only until one chunk has been counted.
                        if (totalBytes == 0L && looksLikeHtml(buffer, read)) {
                            detectedHtml = true
                            // The sniffed chunk is counted but never written, so receivedSizeBytes
                            // reports how much arrived before stopping.
                            totalBytes += read
                            break
                        }
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        totalBytes += read
                    }
                }
            }

            if (detectedHtml) {
                cleanup(destination)
                return ApkDownloadResult.DownloadEndpointReturnedWebPage(
                    statusCode = response.status.value,
                    contentType = contentType,
                    expectedSizeBytes = expectedSizeBytes,
                    receivedSizeBytes = totalBytes,
                )
            }

            // The size is compared after the stream ends. For example, 998 bytes received against
            // 1000 expected gives SizeMismatch(1000, 998).
            if (totalBytes != expectedSizeBytes) {
                cleanup(destination)
                return ApkDownloadResult.SizeMismatch(
                    expected = expectedSizeBytes,
                    actual = totalBytes,
                )
            }

            val actualSha256 = digest.digest().toHexString()
            // The hash comparison ignores case, so an expected hash in upper-case hex still
            // matches the lower-case digest string.
            if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                cleanup(destination)
                return ApkDownloadResult.HashMismatch(
                    expected = expectedSha256,
                    actual = actualSha256,
                )
            }

            return ApkDownloadResult.Success(destination)
        } catch (e: CancellationException) {
            // The partial file is deleted before the cancellation is rethrown, so a cancelled
            // download leaves no file behind.
            withContext(NonCancellable) {
                cleanup(destination)
            }
            throw e
        }
    }

    private fun cleanup(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }

    private fun ByteArray.toHexString(): String =
        joinToString(separator = "") { "%02x".format(it) }

    private fun looksLikeHtml(buffer: ByteArray, length: Int): Boolean {
        // At most 512 bytes are decoded as ASCII, and leading whitespace is trimmed. A chunk
        // beginning "  <!DOCTYPE html>" therefore counts as HTML.
        val prefix = String(buffer, 0, min(length, HTML_SNIFF_PREFIX_BYTES), Charsets.US_ASCII).trimStart()
        return prefix.startsWith("<!doctype", ignoreCase = true) ||
            prefix.startsWith("<html", ignoreCase = true)
    }

    companion object {
        private const val STREAM_BUFFER_SIZE = 8_192
        private const val HTML_SNIFF_PREFIX_BYTES = 512
    }
}
