/*
 * Pairs a raw frame's integer data with the owner it is attributed to.
 */
package com.welrivex.dashobd.uds

internal data class AttributedRawFrame(
    val owner: String,
    val data: List<Int>
)
