package com.welrivex.dashobd.vin

internal interface VinLookupTransport {
    /**
     * Yields the response body as text; failures are carried in the Result.
     */
    suspend fun getJson(url: String): Result<String>
}
