/*
 * Fetches a URL's body as text through Ktor's Android engine and wraps the outcome in a Result for
 * VinLookupTransport callers. Each call makes up to two GET requests, and retries once only when
 * the first attempt throws an IOException.
 */
package zenvolor.vin

import com.welrivex.dashobd.vin.VinLookupTransport
import com.welrivex.dashobd.vin.VpicHttpException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException

class KtorVinLookupTransport(
    timeoutMs: Int = 10_000
) : VinLookupTransport {

    /**
     * Connect and socket timeouts both use timeoutMs, which is 10,000 ms by default.
     */
    private val client = HttpClient(Android) {
        engine {
            connectTimeout = timeoutMs
            socketTimeout = timeoutMs
        }
    }

    override suspend fun getJson(url: String): Result<String> {
        // Two attempts; an IOException on the first one triggers a retry.
        repeat(2) { attempt ->
            try {
                val response = client.get(url)
                return if (response.status.isSuccess()) {
                    Result.success(response.body<String>())
                } else {
                    // A non-2xx status is returned at once as a VpicHttpException carrying the
                    // numeric code, and is never retried.
                    Result.failure(VpicHttpException(response.status.value))
                }
            } catch (e: IOException) {
                if (attempt == 1) return Result.failure(e)
            }
        }
        return Result.failure(IOException("unreachable"))
    }
}
