/*
 * Pairs one make, platform and protocol with the transport, operation, provider and verification
 * confidence that apply to it.
 */
package com.welrivex.dashobd.layers

data class ProviderCompatibilityRecord(
    val make: String,
    val platform: String,
    val protocol: String,
    val transport: DiagnosticTransportCapability,
    val operationId: DiagnosticProviderOperationId,
    val providerId: DiagnosticProviderId,
    val verification: DiagnosticProviderConfidence
) {
    /**
     * Construction throws IllegalArgumentException when make, platform or protocol is empty or
     * whitespace-only.
     */
    init {
        require(make.isNotBlank()) { "Compatibility record make must not be blank." }
        require(platform.isNotBlank()) { "Compatibility record platform must not be blank." }
        require(protocol.isNotBlank()) { "Compatibility record protocol must not be blank." }
    }
}
