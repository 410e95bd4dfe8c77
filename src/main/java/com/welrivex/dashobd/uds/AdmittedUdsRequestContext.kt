/*
 * Admits a UDS request only when a physical addressing setup, a dispatch request's key and a
 * required operation all agree, then tells callers whether a payload or command fits that
 * operation. The companion's create runs its checks in a fixed order and returns either Valid
 * holding the context or Rejected with the first failing reason. A context carries the addressing,
 * the protocol, the key's generation and the dispatch request it was admitted for.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.ModuleAddressValidationResult
import com.welrivex.dashobd.layers.ModuleAddressValidator
import com.welrivex.dashobd.layers.PhysicalDispatchRequest

/**
 * The constructor is private, so every instance has passed the checks in create.
 */
class AdmittedUdsRequestContext private constructor(
    val addressing: UdsAddressingContext,
    val protocol: String,
    val generation: Long,
    val physicalRequest: PhysicalDispatchRequest,
    private val diagnosticRequest: DiagnosticRequest,
) {
    /**
     * Delegates to the DiagnosticRequest chosen for the required operation, so a payload is
     * permitted only if that request matches it.
     */
    fun permitsPayload(payload: String): Boolean =
        diagnosticRequest.matches(payload)

    /**
     * Same test as permitsPayload, applied to the command's request bytes instead of a string.
     */
    fun permitsCommand(command: UdsCommand): Boolean =
        diagnosticRequest.matches(command.toRequestBytes())

    companion object {
        fun create(
            addressing: UdsAddressingContext,
            protocol: String,
            requiredOperationId: DiagnosticProviderOperationId,
            physicalRequest: PhysicalDispatchRequest,
        ): AdmittedUdsRequestContextResult {
            // Functional addressing is refused first, so only physical setups reach address
            // conversion and validation.
            if (addressing.mode.functional) {
                return AdmittedUdsRequestContextResult.Rejected(
                    AdmittedUdsContextFailure.FUNCTIONAL_ADDRESS,
                )
            }
            // A null raw address, a validator result other than Valid, and a Valid result with a
            // null value all end as ADDRESS_MISMATCH.
            val rawAddress = addressing.toRawPhysicalAddress()
                ?: return AdmittedUdsRequestContextResult.Rejected(
                    AdmittedUdsContextFailure.ADDRESS_MISMATCH,
                )
            val validatedAddress =
                when (val result = ModuleAddressValidator.validate(rawAddress)) {
                    is ModuleAddressValidationResult.Valid -> result.value
                        ?: return AdmittedUdsRequestContextResult.Rejected(
                            AdmittedUdsContextFailure.ADDRESS_MISMATCH,
                        )
                    else -> return AdmittedUdsRequestContextResult.Rejected(
                        AdmittedUdsContextFailure.ADDRESS_MISMATCH,
                    )
                }
            val key = physicalRequest.key
            // The validated address must equal the dispatch key's address in namespace, request
            // address and response-or-target address; any one differing field rejects.
            if (validatedAddress.namespace != key.address.namespace ||
                validatedAddress.canonicalRequestAddress !=
                key.address.canonicalRequestAddress ||
                validatedAddress.canonicalResponseOrTargetAddress !=
                key.address.canonicalResponseOrTargetAddress
            ) {
                return AdmittedUdsRequestContextResult.Rejected(
                    AdmittedUdsContextFailure.ADDRESS_MISMATCH,
                )
            }
            if (key.operationId != requiredOperationId) {
                return AdmittedUdsRequestContextResult.Rejected(
                    AdmittedUdsContextFailure.OPERATION_MISMATCH,
                )
            }
            // An operation that equals the key's but has no DiagnosticRequest is still reported as
            // OPERATION_MISMATCH.
            val request = DiagnosticRequest.forOperation(requiredOperationId.value)
                ?: return AdmittedUdsRequestContextResult.Rejected(
                    AdmittedUdsContextFailure.OPERATION_MISMATCH,
                )
            // The generation comes from the key's physicalGeneration, not from a caller argument.
            return AdmittedUdsRequestContextResult.Valid(
                AdmittedUdsRequestContext(
                    addressing = addressing,
                    protocol = protocol,
                    generation = key.physicalGeneration,
                    physicalRequest = physicalRequest,
                    diagnosticRequest = request,
                ),
            )
        }
    }
}
