/*
 * Records one failed module tile read: the operation, physical module instance and provider
 * involved, the failure category, and optional detail text.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId

internal data class ModuleTileReadFailure(
    val operationId: DiagnosticProviderOperationId,
    val physicalId: PhysicalModuleInstanceId,
    val providerId: DiagnosticProviderId,
    val kind: ModuleTileReadFailureKind,
    val detail: String?,
)
