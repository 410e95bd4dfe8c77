/*
 * Holds a reply's status code, raw body bytes and optional retry delay in seconds.
 */
package zenvolor.telemetry

data class WireResponse(
    val status: Int,
    val body: ByteArray,
    val retryAfterSeconds: Long? = null,
)
