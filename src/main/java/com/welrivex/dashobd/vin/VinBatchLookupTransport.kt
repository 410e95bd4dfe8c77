package com.welrivex.dashobd.vin

/** Posts form fields to a VIN lookup endpoint and returns the response body. */
interface VinBatchLookupTransport {
    /**
     * Failures are returned in the Result rather than thrown.
     */
    suspend fun postForm(url: String, fields: Map<String, String>): Result<String>
}
