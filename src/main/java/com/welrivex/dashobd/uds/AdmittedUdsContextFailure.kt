package com.welrivex.dashobd.uds

/**
 * Rejection reasons carried by AdmittedUdsRequestContextResult.Rejected.
 */
enum class AdmittedUdsContextFailure {
    FUNCTIONAL_ADDRESS,
    GENERATION_MISMATCH,
    ADDRESS_MISMATCH,
    OPERATION_MISMATCH,
}
