package com.welrivex.dashobd.layers

/**
 * The constructor is internal, so instances come only from code inside this module (the reconciler).
 */
data class ManifestedModuleOperation internal constructor(
    val operationId: DiagnosticProviderOperationId,
    val safety: ModuleOperationSafety,
    val sourceObservationIds: Set<String>,
    val declarationCount: Int,
)
