/*
 * Sorts a negative UDS response into mapping evidence. A security-access denial is always
 * DENIED_BY_ECU, whatever the operation, while request-out-of-range means UNSUPPORTED only for the
 * five operations in the set.
 */
package com.welrivex.dashobd.uds

object UdsOperationPolicy {

    private val mappingSensitiveOperations = setOf(
        UdsOperation.READ_DATA_BY_IDENTIFIER,
        UdsOperation.READ_DTC_INFORMATION,
        UdsOperation.CLEAR_DIAGNOSTIC_INFORMATION,
        UdsOperation.ROUTINE_CONTROL,
        UdsOperation.IO_CONTROL
    )

    fun mappingEvidence(
        operation: UdsOperation,
        response: UdsNegativeResponse
    ): UdsMappingEvidence = when {
        response.nrc == UdsNrc.SECURITY_ACCESS_DENIED -> {
            UdsMappingEvidence.DENIED_BY_ECU
        }
        // This branch is reached only after the security check fails, so any other NRC, or
        // out-of-range on an operation outside the set, falls through to NONE.
        response.nrc == UdsNrc.REQUEST_OUT_OF_RANGE &&
            operation in mappingSensitiveOperations -> {
            UdsMappingEvidence.UNSUPPORTED
        }
        else -> UdsMappingEvidence.NONE
    }
}
