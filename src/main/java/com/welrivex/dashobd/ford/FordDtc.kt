/*
 * Holds one fault code with its raw bytes, status byte, module and network.
 */
package com.welrivex.dashobd.ford

data class FordDtc(
    val code: String,
    val rawBytes: List<Int>,
    val statusByte: Int,
    val moduleId: String,
    val network: FordNetwork,
)
