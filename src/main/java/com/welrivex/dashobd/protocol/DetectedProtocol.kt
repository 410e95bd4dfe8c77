package com.welrivex.dashobd.protocol

/**
 * Outcome of protocol auto-detection.
 *
 * @property family protocol family.
 * @property elmProtocolNumber the ELM protocol number, if known.
 * @property header adapter header format implied by the protocol.
 * @property vehicleConfirmed whether the vehicle confirmed the protocol.
 * @property method how the protocol was determined.
 * @property attempts probe attempts made during detection.
 */
data class DetectedProtocol(
    val family: DiagnosticProtocolFamily,
    val elmProtocolNumber: Int?,
    val header: HeaderFormat,
    val vehicleConfirmed: Boolean,
    val method: DetectionMethod,
    val attempts: List<ProbeAttempt>,
)
