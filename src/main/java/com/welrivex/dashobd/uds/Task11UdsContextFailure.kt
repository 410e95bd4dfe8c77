package com.welrivex.dashobd.uds

/**
 * Rejection reasons carried by Task11UdsRequestContextResult.Rejected.
 */
enum class Task11UdsContextFailure {
    FUNCTIONAL_ADDRESS,
    GENERATION_MISMATCH,
    ADDRESS_MISMATCH,
    OPERATION_MISMATCH,
}
