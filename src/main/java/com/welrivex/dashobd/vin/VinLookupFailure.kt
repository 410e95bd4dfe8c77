/*
 * Defines a closed set of VIN lookup failures, each pairing a short code string for the cache with
 * a message shown to users. fromCacheCode turns a stored code back into the matching failure, so a
 * failure saved through cacheCode can be rebuilt later.
 */
package com.welrivex.dashobd.vin

/** Typed VIN provider failure for user-facing copy and cache codes. */
sealed interface VinLookupFailure {
    /**
     * Codes must stay distinct and unchanged, since fromCacheCode matches them exactly to restore
     * the failure.
     */
    val cacheCode: String
    val userMessage: String

    data object RateLimited : VinLookupFailure {
        override val cacheCode = "rate_limited"
        override val userMessage = "VIN service rate limited"
    }

    data object HtmlResponse : VinLookupFailure {
        override val cacheCode = "html_response"
        override val userMessage = "VIN service returned an unsupported response"
    }

    data object InvalidJson : VinLookupFailure {
        override val cacheCode = "invalid_json"
        override val userMessage = "VIN service returned invalid data"
    }

    data object EmptyResult : VinLookupFailure {
        override val cacheCode = "empty_result"
        override val userMessage = "VIN service returned no result"
    }

    data object BlankResult : VinLookupFailure {
        override val cacheCode = "blank_result"
        override val userMessage = "VIN service returned a blank result"
    }

    data object Cancelled : VinLookupFailure {
        override val cacheCode = "cancelled"
        override val userMessage = "VIN lookup cancelled"
    }

    data object Transport : VinLookupFailure {
        override val cacheCode = "transport"
        override val userMessage = "VIN lookup failed"
    }

    data class Server(val statusCode: Int) : VinLookupFailure {
        /**
         * The status code becomes part of the cache code, so 503 gives server_503, which
         * fromCacheCode parses back.
         */
        override val cacheCode = "server_$statusCode"
        override val userMessage = "VIN service unavailable"
    }

    data object InvalidVin : VinLookupFailure {
        override val cacheCode = "invalid_vin"
        override val userMessage = "VIN is invalid"
    }

    companion object {
        /**
         * A null or unknown code falls through to Transport, so any unrecognised cache entry reads
         * as a generic lookup failure.
         */
        fun fromCacheCode(code: String?): VinLookupFailure = when {
            code == RateLimited.cacheCode -> RateLimited
            code == HtmlResponse.cacheCode -> HtmlResponse
            code == InvalidJson.cacheCode -> InvalidJson
            code == EmptyResult.cacheCode -> EmptyResult
            code == BlankResult.cacheCode -> BlankResult
            code == Cancelled.cacheCode -> Cancelled
            code == InvalidVin.cacheCode -> InvalidVin
            // Takes the text after the first underscore, so server_503 yields 503, while server_
            // or server_abc falls back to 500.
            code?.startsWith("server_") == true ->
                Server(code.substringAfter('_').toIntOrNull() ?: 500)
            else -> Transport
        }
    }
}
