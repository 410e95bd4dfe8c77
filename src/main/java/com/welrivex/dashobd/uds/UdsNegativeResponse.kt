/*
 * Pairs a negative response's request SID with its raw NRC code and, when that code is listed, its
 * UdsNrc entry.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.format.toHexUpper

data class UdsNegativeResponse(
    val requestSid: Int,
    val nrc: UdsNrc?,
    val nrcCode: Int,
) {
    val isResponsePending: Boolean
        get() = nrcCode == 0x78

    val description: String
        get() = nrc?.description ?: "Unknown NRC 0x${nrcCode.toHexUpper(2)}"
}
