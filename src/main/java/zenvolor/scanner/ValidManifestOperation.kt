/*
 * Pairs an operation id with its safety rating, as listed within a ValidDiscovery.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.ModuleOperationSafety

internal data class ValidManifestOperation(
    val operationId: DiagnosticProviderOperationId,
    val safety: ModuleOperationSafety,
)
