/*
 * Connection outcome: success, or failure carrying a message, optional debug detail and a
 * retryable flag.
 */
package com.welrivex.dashobd.connection

sealed class ConnectionResult {
    data object Success : ConnectionResult()
    data class Failure(
        val message: String,
        val debugDetail: String? = null,
        val retryable: Boolean = true
    ) : ConnectionResult()
}
