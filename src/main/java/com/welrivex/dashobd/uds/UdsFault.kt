/*
 * Holds one fault code with a description that may be absent.
 */
package com.welrivex.dashobd.uds

data class UdsFault(
    val code: String,
    val description: String?,
)
