/*
 * Bundles an optional addressing context and regulated binding with a protocol label and a
 * generation, which default to UDS_CAN and zero.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.regulated.VerifiedRegulatedUdsBinding

data class UdsRequestContext(
    val addressing: UdsAddressingContext? = null,
    val protocol: String = "UDS_CAN",
    val generation: Long = 0L,
    val regulatedBinding: VerifiedRegulatedUdsBinding? = null
)
