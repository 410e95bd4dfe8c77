/*
 * Pairs a request identifier with its response identifier as unsigned values.
 */
package com.welrivex.dashobd.layers

data class CanAddressPair(
    val requestId: UInt,
    val responseId: UInt
)
