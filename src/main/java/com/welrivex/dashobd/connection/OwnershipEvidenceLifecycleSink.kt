/*
 * Rejection sink that can also retain a physical-write authorization.
 */
package com.welrivex.dashobd.connection

interface OwnershipEvidenceLifecycleSink : OwnershipEvidenceRejectionSink {
    fun retainOwnershipEvidenceAuthorization(authorization: PhysicalWriteAuthorization)
}
