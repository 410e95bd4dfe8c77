/*
 * Describes the source of a UDS response: responder, protocol, identifier and generation, plus
 * optional addressing mode and regulated binding.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.regulated.VerifiedRegulatedUdsBinding

data class UdsResponseMetadata(
    val responder: String?,
    val protocol: String,
    val identifier: String,
    val generation: Long,
    val addressing: UdsAddressingMode? = null,
    val regulatedBinding: VerifiedRegulatedUdsBinding? = null
) {
    companion object {
        /**
         * Shared fallback with no responder, no addressing or binding, protocol UDS_CAN and
         * generation zero.
         */
        val EMPTY = UdsResponseMetadata(
            responder = null,
            protocol = "UDS_CAN",
            identifier = "",
            generation = 0L
        )
    }
}
