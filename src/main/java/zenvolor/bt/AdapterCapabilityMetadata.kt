/*
 * Records the transports the application supports, the one the current session detected, and the
 * profile the scanner observed. Membership in the supported set plays no part in
 * detectedEvidenceFor, so a transport that is supported but not detected still reports UNKNOWN.
 */
package zenvolor.bt

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.adapter.CapabilityEvidence
import com.welrivex.dashobd.connection.TransportType

data class AdapterCapabilityMetadata(
    val applicationSupportedTransports: Set<TransportType>,
    val currentDetectedTransport: TransportType,
    /**
     * Capability profile observed by the active scanner.
     */
    val observed: AdapterCapabilityProfile,
) {
    /** Only the currently detected transport counts as supported; any other is unknown. */
    fun detectedEvidenceFor(transport: TransportType): CapabilityEvidence =
        if (transport == currentDetectedTransport) CapabilityEvidence.SUPPORTED
        else CapabilityEvidence.UNKNOWN
}

/**
 * Builds the metadata, storing the session's transport as currentDetectedTransport and passing the
 * other arguments through.
 */
fun adapterCapabilityMetadata(
    applicationSupportedTransports: Set<TransportType>,
    sessionTransport: TransportType,
    observed: AdapterCapabilityProfile,
) = AdapterCapabilityMetadata(
    applicationSupportedTransports = applicationSupportedTransports,
    currentDetectedTransport = sessionTransport,
    observed = observed,
)
