/*
 * Describes what an adapter can do. There are six support flags, and each is paired with an
 * evidence value. When the caller gives no evidence, it defaults to SUPPORTED for a true flag and
 * UNKNOWN for a false one, so UNSUPPORTED appears only when passed explicitly. A quality score
 * drives two derived properties.
 */
package com.welrivex.dashobd.adapter

import com.welrivex.dashobd.connection.TransportType

data class AdapterCapabilityProfile(
    val transportType: TransportType,
    val adapterName: String?,
    val adapterIdentifier: String?,
    val supportsElmAt: Boolean = false,
    val supportsHeaders: Boolean = false,
    val supportsCan11Bit: Boolean = false,
    val supportsCan29Bit: Boolean = false,
    val supportsIsoTp: Boolean = false,
    val supportsLongFrames: Boolean = false,
    val elmAtEvidence: CapabilityEvidence = if (supportsElmAt) CapabilityEvidence.SUPPORTED else CapabilityEvidence.UNKNOWN,
    val headersEvidence: CapabilityEvidence = if (supportsHeaders) CapabilityEvidence.SUPPORTED else CapabilityEvidence.UNKNOWN,
    val can11BitEvidence: CapabilityEvidence = if (supportsCan11Bit) CapabilityEvidence.SUPPORTED else CapabilityEvidence.UNKNOWN,
    val can29BitEvidence: CapabilityEvidence = if (supportsCan29Bit) CapabilityEvidence.SUPPORTED else CapabilityEvidence.UNKNOWN,
    val isoTpEvidence: CapabilityEvidence = if (supportsIsoTp) CapabilityEvidence.SUPPORTED else CapabilityEvidence.UNKNOWN,
    val longFramesEvidence: CapabilityEvidence = if (supportsLongFrames) CapabilityEvidence.SUPPORTED else CapabilityEvidence.UNKNOWN,
    val maxStablePidRateHz: Double? = null,
    val cloneQualityScore: Int = 50,
    val notes: List<String> = emptyList(),
    val sessionGeneration: Long = 0L
) {
    /**
     * Bands cover 0..100. Scores 0..24 and any value outside that range, such as 120 or -5, give
     * "Unsupported". For example, 75 gives "Good".
     */
    val qualityLabel: String
        get() = when (cloneQualityScore) {
            in 90..100 -> "Excellent"
            in 70..89 -> "Good"
            in 50..69 -> "Limited"
            in 25..49 -> "Unstable"
            else -> "Unsupported"
        }

    /**
     * Reads the evidence fields, not the boolean flags, so supportsIsoTp=true with
     * isoTpEvidence=UNKNOWN yields false. The default score of 50 just passes.
     */
    val supportsEnhancedDiagnostics: Boolean
        get() = isoTpEvidence == CapabilityEvidence.SUPPORTED &&
                headersEvidence == CapabilityEvidence.SUPPORTED &&
                cloneQualityScore >= 50
}
