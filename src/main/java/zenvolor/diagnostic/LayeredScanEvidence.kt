package zenvolor.diagnostic

import kotlinx.serialization.Serializable

/**
 * Evidence from one layered scan. Fields without defaults must be present to decode, while nested
 * evidence and the session key hash default to null and may be omitted. Bound the free text with
 * storageSafe() before durable storage or export.
 */
@Serializable
data class LayeredScanEvidence(
    val version: Int = 1,
    val scanId: String,
    val startedAtMs: Long,
    val observedAtMs: Long,
    val adapterSessionKeyHash: String? = null,
    val adapterProduct: String? = null,
    val transportType: String,
    val adapterFacts: LayeredAdapterFacts = LayeredAdapterFacts(),
    val vehicleFingerprint: LayeredVehicleFingerprint? = null,
    val blueprintEntry: LayeredBlueprintEntry,
    val resolutionDecision: String,
    val routeId: String,
    val outcome: LayeredScanOutcome,
    val responderAttribution: LayeredResponderAttribution? = null,
    val normalizerVersion: String,
    val absenceReason: LayeredAbsenceReason? = null,
    val moduleNetwork: String? = null,
    val evidenceTier: CompatibilityEvidenceTier = CompatibilityEvidenceTier.OBSERVED,
    val sampleCount: Int = 1,
    val vehicleIdentity: LayeredVehicleIdentityEvidence? = null,
    val diagnosticProfile: LayeredDiagnosticProfileEvidence? = null,
    val provider: LayeredProviderEvidence? = null,
    val transport: LayeredTransportEvidence? = null,
    @Serializable(with = OemResultProvenanceSerializer::class)
    val resultProvenance: OemResultProvenance? = null,
) {
    init {
        // Only version 1 is accepted. The field defaults to 1, so a payload that omits it passes,
        // but any other value throws IllegalArgumentException on construction, including when
        // decoding through the serializer, since init blocks run then too.
        require(version == 1) { "Unsupported layered scan evidence version: $version" }
        // Zero or negative counts are rejected. The default of 1 stands for a single observation.
        // Because copy() re-runs this check, storageSafe() always passes, since it keeps version
        // and sampleCount unchanged.
        require(sampleCount > 0) { "Compatibility evidence sampleCount must be positive." }
    }

    /**
     * Returns a safe-by-default copy for durable/export storage. An adapter session key is kept
     * only when it already is a 12-character lowercase hex hash and is redacted otherwise; free-text
     * fields are bounded and nested evidence is reduced to its storage-safe form.
     */
    internal fun storageSafe(): LayeredScanEvidence =
        copy(
            adapterSessionKeyHash =
                adapterSessionKeyHash
                    ?.takeIf { it.length == 12 && it.all { ch -> ch in "0123456789abcdef" } }
                    ?: DiagnosticEvidenceEvent.redactStableId(adapterSessionKeyHash),
            adapterProduct = adapterProduct?.evidenceSafe(maxLength = 80),
            vehicleFingerprint =
                vehicleFingerprint?.copy(
                    make = vehicleFingerprint.make?.evidenceSafe(maxLength = 80),
                    model = vehicleFingerprint.model?.evidenceSafe(maxLength = 80),
                    profileId = vehicleFingerprint.profileId?.evidenceSafe(maxLength = 96),
                    confidence = vehicleFingerprint.confidence?.evidenceSafe(maxLength = 96),
                ),
            blueprintEntry =
                blueprintEntry.copy(
                    layerId = blueprintEntry.layerId.evidenceSafe(maxLength = 96),
                    planStatus = blueprintEntry.planStatus.evidenceSafe(maxLength = 96),
                ),
            resolutionDecision = resolutionDecision.evidenceSafe(maxLength = 96),
            routeId = routeId.evidenceSafe(maxLength = 96),
            responderAttribution = responderAttribution?.storageSafe(),
            normalizerVersion = normalizerVersion.evidenceSafe(maxLength = 96),
            moduleNetwork = moduleNetwork?.evidenceSafe(maxLength = 96),
            vehicleIdentity = vehicleIdentity?.storageSafe(),
            diagnosticProfile =
                diagnosticProfile?.copy(
                    profileId = diagnosticProfile.profileId.evidenceSafe(maxLength = 96),
                    displayName = diagnosticProfile.displayName.evidenceSafe(maxLength = 80),
                ),
            provider = provider?.storageSafe(),
            transport = transport?.storageSafe(),
            resultProvenance =
                resultProvenance?.storageSafe(),
        )

}
