package com.welrivex.dashobd.layers

/** Tells whether an operation is known to read only, so an ambiguous attempt may be retried. */
fun interface ReadOnlyOperationRegistry {
    fun isReadOnly(operationId: DiagnosticProviderOperationId): Boolean
}
