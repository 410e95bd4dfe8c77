/*
 * Turns a handshake result into a capability profile with a compatibility score. Header support
 * sets the base. The 11-bit CAN and long-frame capabilities add bonuses, and the adapter's
 * identity string adjusts the total before it is clamped to 0..100. Every evidence field is
 * SUPPORTED or UNSUPPORTED, never UNKNOWN, and the transport is always BLUETOOTH_CLASSIC.
 */
package com.welrivex.dashobd.adapter

import com.welrivex.dashobd.connection.TransportType

object AdapterCompatibilityScorer {
    fun score(handshakeResult: AdapterHandshakeResult): AdapterCapabilityProfile {
        val penalty = clonePenalty(handshakeResult.identity)
        val base = when {
            handshakeResult.headersModeCapable -> 70
            else -> 60
        }
        val bonus = when {
            handshakeResult.can11BitCapable -> 10
            else -> 0
        }
        val longBonus = if (handshakeResult.longFramesCapable) 5 else 0
        // Example: headers, 11-bit CAN and long frames all present, with identity "OBDLINK MX",
        // gives 70+10+5+10=95 ("Excellent"). With these weights the raw value stays within 30..95.
        val rawScore = base + bonus + longBonus + penalty
        val score = rawScore.coerceIn(0, 100)

        return AdapterCapabilityProfile(
            transportType = TransportType.BLUETOOTH_CLASSIC,
            adapterName = handshakeResult.identity,
            adapterIdentifier = null,
            supportsElmAt = handshakeResult.adapterResponsive,
            supportsHeaders = handshakeResult.headersModeCapable,
            supportsCan11Bit = handshakeResult.can11BitCapable,
            supportsCan29Bit = handshakeResult.can29BitCapable,
            supportsIsoTp = handshakeResult.can11BitCapable || handshakeResult.can29BitCapable,
            supportsLongFrames = handshakeResult.longFramesCapable,
            elmAtEvidence = handshakeResult.adapterResponsive.toEvidence(),
            headersEvidence = handshakeResult.headersModeCapable.toEvidence(),
            can11BitEvidence = handshakeResult.can11BitCapable.toEvidence(),
            can29BitEvidence = handshakeResult.can29BitCapable.toEvidence(),
            isoTpEvidence = (handshakeResult.can11BitCapable || handshakeResult.can29BitCapable).toEvidence(),
            longFramesEvidence = handshakeResult.longFramesCapable.toEvidence(),
            maxStablePidRateHz = null,
            cloneQualityScore = score,
            notes = emptyList()
        )
    }

    /**
     * A false flag maps to UNSUPPORTED, unlike the profile's UNKNOWN default.
     */
    private fun Boolean.toEvidence(): CapabilityEvidence =
        if (this) CapabilityEvidence.SUPPORTED else CapabilityEvidence.UNSUPPORTED

    // Score adjustment derived from the identity string the adapter reports.
    fun clonePenalty(identity: String?): Int {
        // A null or blank identity costs 10 points.
        if (identity.isNullOrBlank()) return -10
        val normalized = identity.uppercase()
        return when {
            // The first matching branch wins, so "STN KW902" scores -30. The matches are plain
            // substring checks on the uppercased text.
            normalized.contains("25K80") || normalized.contains("KW902") -> -30
            normalized.contains("ELM323") -> -20
            normalized.contains("OBDLINK") || normalized.contains("STN") -> +10
            else -> 0
        }
    }
}
