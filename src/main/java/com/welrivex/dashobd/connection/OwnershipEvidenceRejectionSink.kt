/*
 * Receiver notified, with no arguments, when ownership evidence is rejected.
 */
package com.welrivex.dashobd.connection

interface OwnershipEvidenceRejectionSink {
    fun rejectOwnershipEvidence()
}
