/*
 * Suspending fetch of a URL that reports success or failure as an UpdateFetchResult.
 */
package zenvolor.update

interface UpdateManifestClient {
    suspend fun fetch(url: String): UpdateFetchResult
}
