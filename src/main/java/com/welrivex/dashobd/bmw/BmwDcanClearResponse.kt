/*
 * Holds the result of a clear request; nrc and echo may be null, and payload keeps the raw text.
 */
package com.welrivex.dashobd.bmw

data class BmwDcanClearResponse(
    val ok: Boolean,
    val nrc: Int?,
    val echo: Int?,
    val payload: String,
)
