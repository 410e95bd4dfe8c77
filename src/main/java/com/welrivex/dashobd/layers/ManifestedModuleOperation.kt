package com.welrivex.dashobd.layers

/**
 * The constructor is private, so instances come only from code inside this class.
 */
data class ManifestedModuleOperation private constructor(
    val operationId: DiagnosticProviderOperationId,
    val safety: ModuleOperationSafety,
    val sourceObservationIds: Set<String>,
    val declarationCount: Int,
)
