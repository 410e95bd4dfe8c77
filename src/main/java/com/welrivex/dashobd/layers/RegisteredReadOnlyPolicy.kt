package com.welrivex.dashobd.layers

/** Read-only policy for a single service operation. */
data class RegisteredReadOnlyPolicy(
    val operationId: DiagnosticProviderOperationId,
)
