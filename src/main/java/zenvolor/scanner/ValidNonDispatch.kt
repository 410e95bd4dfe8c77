/*
 * Carries, as an immutable value, the evidence that an operation was not dispatched: the module,
 * the operation, the provider and the reason.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.NonDispatchReason
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId
import com.welrivex.dashobd.layers.ValidatedModuleAddress

/**
 * Data class equality compares all seven fields, so two records match only when every value is
 * equal.
 */
internal data class ValidNonDispatch(
    val evidenceId: String,
    val physicalGeneration: Long,
    val address: ValidatedModuleAddress,
    val physicalId: PhysicalModuleInstanceId,
    val operationId: DiagnosticProviderOperationId,
    val providerId: DiagnosticProviderId,
    val reason: NonDispatchReason,
)
