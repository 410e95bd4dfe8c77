package com.welrivex.dashobd.uds

/** Validation outcome: the transport failure, if any, and the Flow Control status. */
internal data class UdsWireValidation(
    val failure: UdsTransportFailure? = null,
    val flowControl: UdsFlowControlStatus? = null,
)
