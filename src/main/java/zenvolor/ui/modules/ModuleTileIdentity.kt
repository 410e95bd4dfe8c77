/*
 * Pairs a physical module instance id with the provider operation ids listed for it as validated
 * read-only.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId

data class ModuleTileIdentity(
    val physicalModuleInstanceId: PhysicalModuleInstanceId,
    val validatedReadOnlyOperationIds: List<DiagnosticProviderOperationId>
)
