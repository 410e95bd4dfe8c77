package zenvolor.update

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException
import zenvolor.update.manifest.UpdateManifestContract

/**
 * [UpdateManifestClient] backed by a Ktor [HttpClient] on the Android engine.
 *
 * Redirects are disabled and connect/socket timeouts are set explicitly.
 * Only URLs accepted by [allowedUrl] are fetched. A non-2xx response is an
 * [UpdateFetchResult.HttpFailure]; I/O failures are caught into
 * [UpdateFetchResult.NetworkFailure].
 */
class KtorUpdateManifestClient(
    timeoutMs: Int = 10000,
    private val allowedUrl: (String) -> Boolean = {
        it == UpdateManifestContract.PRODUCTION_MANIFEST_URL
    },
) : UpdateManifestClient {

    private val client = HttpClient(Android) {
        // Redirects are not followed, so a 3xx response fails isSuccess and becomes HttpFailure
        // instead of leaving the allowed URL.
        followRedirects = false
        engine {
            // Both timeouts are in milliseconds; the default 10000 allows 10 seconds.
            connectTimeout = timeoutMs
            socketTimeout = timeoutMs
        }
    }

    override suspend fun fetch(url: String): UpdateFetchResult {
        // A rejected URL is reported as NetworkFailure and no request is sent.
        if (!allowedUrl(url)) {
            return UpdateFetchResult.NetworkFailure("unsupported update source")
        }
        return try {
            val response = client.get(url)
            if (response.status.isSuccess()) {
                UpdateFetchResult.Success(response.body<String>())
            } else {
                UpdateFetchResult.HttpFailure(response.status.value)
            }
        } catch (e: IOException) {
            // connect/timeout/TLS/DNS failures
            UpdateFetchResult.NetworkFailure(e.message ?: "network error")
        }
    }
}
