/*
 * Channel error carrying the wire evidence and a typed transport failure, which defaults to
 * CHANNEL when not given.
 */
package com.welrivex.dashobd.uds

internal class UdsChannelFailureException(
    message: String,
    override val wireEvidence: UdsWireEvidence,
    cause: Throwable? = null,
    override val udsTransportFailure: UdsTransportFailure = UdsTransportFailure.CHANNEL
) : Exception(message, cause), UdsWireEvidenceFailure, UdsTypedTransportFailure
