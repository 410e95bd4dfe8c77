package com.welrivex.dashobd.layers

/** A discovered work item covered by the winning provider. */
data class SupersededOwnershipWorkItem internal constructor(
    val workItem: OwnershipWorkItem,
    val winningProviderId: DiagnosticProviderId,
)
