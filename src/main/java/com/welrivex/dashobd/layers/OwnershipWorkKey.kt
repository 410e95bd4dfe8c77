/*
 * Value key for one unit of ownership work, with a colon-joined string for ordering.
 */
package com.welrivex.dashobd.layers

data class OwnershipWorkKey(
    val generation: Long,
    val targetAddress: CanAddressPair,
    val operationId: DiagnosticProviderOperationId,
    val requestIdentity: DiagnosticRequestIdentity
) {
    /**
     * The key is compared as text, so generation 10 sorts before generation 9.
     */
    val sortKey: String
        get() =
            "$generation:${targetAddress.requestId}:${targetAddress.responseId}:${operationId.value}:${requestIdentity.value}"
}
