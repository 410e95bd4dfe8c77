/*
 * Exception that carries the UdsResult of a failed diagnostic-session open and includes it in its
 * message.
 */
package com.welrivex.dashobd.uds

class UdsSessionException(
    val result: UdsResult
) : Exception("Failed to open diagnostic session: $result")
