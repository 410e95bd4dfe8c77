package com.welrivex.dashobd.layers

/** Ledger metadata failure for a raw module dispatch. */
data class RawDispatchLedgerFailure(
    val evidenceId: String?,
    val physicalGeneration: Long?,
    val dispatchId: String?,
    val detail: RawModuleDispatchFailureDetail?,
)
