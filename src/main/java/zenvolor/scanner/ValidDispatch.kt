/*
 * Describes one dispatch of a provider operation to a physical module at a validated address
 * within a given physical generation.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId
import com.welrivex.dashobd.layers.ValidatedModuleAddress

/**
 * Two dispatches are equal only when all six properties match, dispatchId included.
 */
internal data class ValidDispatch(
    val dispatchId: String,
    val physicalGeneration: Long,
    val address: ValidatedModuleAddress,
    val physicalId: PhysicalModuleInstanceId,
    val operationId: DiagnosticProviderOperationId,
    val providerId: DiagnosticProviderId,
)
