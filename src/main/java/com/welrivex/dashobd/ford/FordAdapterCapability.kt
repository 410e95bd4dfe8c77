package com.welrivex.dashobd.ford

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.adapter.CapabilityEvidence

/**
 * Ford adapter-capability contract.
 *
 * MS-CAN is never reachable through [canReach]; a raw [canReadMsCan] boolean does not open
 * MS-CAN routing. Scanning stays on HS-CAN only.
 */
data class FordAdapterCapability(
    val canReadHsCan: Boolean,
    val canReadMsCan: Boolean,
    /** True only when the active adapter advertises addressed-read support (headers/ISO-TP). */
    val supportsAddressedReads: Boolean,
    val notes: List<String> = emptyList(),
    /** MS-CAN routing state; unavailable unless a route is supplied. */
    val msCanRoute: FordNetworkRoute = FordNetworkRoute.Unavailable(
        reason = "adapter_route_unavailable: no verified MS-CAN route",
        recommendedCapability = "automatic HS/MS-CAN routing or a verified manual HS/MS-CAN switch",
    ),
) {
    /**
     * Whether the adapter can reach [network]. HS_CAN is reachable when it can read HS-CAN and
     * supports addressed reads. MS_CAN is never reachable.
     */
    fun canReach(network: FordNetwork): Boolean {
        // Addressed-read support gates both networks, so HS_CAN stays unreachable without it even
        // when canReadHsCan is true.
        if (!supportsAddressedReads) return false
        return when (network) {
            FordNetwork.HS_CAN -> canReadHsCan
            // MS_CAN returns false whatever canReadMsCan or msCanRoute hold, which keeps scanning
            // on HS-CAN.
            FordNetwork.MS_CAN -> false
        }
    }

    companion object {
        /**
         * Build a Ford adapter capability from the app adapter capability profile.
         *
         * Addressed reads map from `headersEvidence == SUPPORTED && (isoTpEvidence == SUPPORTED ||
         * can11BitEvidence == SUPPORTED)`. [canReadHsCan] maps from can11BitEvidence == SUPPORTED.
         * [canReadMsCan] is set whenever [msCanRoute] is not unavailable.
         */
        fun from(
            profile: AdapterCapabilityProfile,
            msCanRoute: FordNetworkRoute = FordNetworkRoute.Unavailable(
                reason = "adapter_route_unavailable: connected adapter has no verified MS-CAN route",
                recommendedCapability = "automatic HS/MS-CAN routing or a verified manual HS/MS-CAN switch",
            ),
        ): FordAdapterCapability {
            // Headers are always required; either ISO-TP or 11-bit CAN evidence then suffices.
            val addressedAvailable = profile.headersEvidence == CapabilityEvidence.SUPPORTED &&
                (profile.isoTpEvidence == CapabilityEvidence.SUPPORTED ||
                    profile.can11BitEvidence == CapabilityEvidence.SUPPORTED)

            // Any route other than Unavailable sets canReadMsCan, but canReach(MS_CAN) still
            // answers false.
            val msCanAvailable = msCanRoute !is FordNetworkRoute.Unavailable
            // One note per missing capability; the list is empty when both are available.
            val notes = buildList {
                if (!addressedAvailable) add("Adapter does not support addressed reads (headers/ISO-TP); enhanced scanning unavailable.")
                if (!msCanAvailable) add("HS-CAN only; MS-CAN requires automatic HS/MS-CAN routing or a verified manual HS/MS-CAN switch.")
            }

            // canReadHsCan depends on 11-bit evidence alone, so headers plus ISO-TP without 11-bit
            // gives addressed reads yet leaves HS_CAN unreachable.
            return FordAdapterCapability(
                canReadHsCan = profile.can11BitEvidence == CapabilityEvidence.SUPPORTED,
                canReadMsCan = msCanAvailable,
                supportsAddressedReads = addressedAvailable,
                notes = notes,
                msCanRoute = msCanRoute,
            )
        }
    }
}
