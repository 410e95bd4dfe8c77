/*
 * Abstracts fetching a URL's body as text, with errors carried in the Result.
 */
package com.welrivex.dashobd.vin

interface VinLookupTransport {
    suspend fun getJson(url: String): Result<String>
}
