/*
 * Holds a request address and a response address as plain integers, compared by value.
 */
package com.welrivex.dashobd.isotp

data class IsoTpAddressing(
    val requestAddress: Int,
    val responseAddress: Int,
)
