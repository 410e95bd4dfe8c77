/*
 * Turns a diagnostic scan report into one evidence record per layer result, reduces those records
 * to a storage-safe form, encodes them as JSON and merges them into compatibility summaries.
 * toLayeredScanEvidence reads the session facts, routes, providers and vehicle identity, and gives
 * every layer record the same adapter, vehicle and transport snapshot. The storageSafe helpers
 * pass free text through evidenceSafe, which sanitizes, trims and truncates it, and nested records
 * are reduced by their own storageSafe. toJsonObject applies storageSafe before encoding.
 * aggregateCompatibilityEvidence groups records by compatibilityAggregationKey and counts each
 * scanId only once.
 */
package zenvolor.diagnostic

import kotlinx.serialization.Serializable
import com.welrivex.dashobd.diagnostics.DiagnosticSessionFacts
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderImplementationKind
import com.welrivex.dashobd.layers.DiagnosticProviderRuntimeState
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.layers.SupersededWorkEvidence
import com.welrivex.dashobd.vehicle.DetectedVehicleField
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Evidence for a single diagnostic layer in a single scan; toLayeredScanEvidence always creates it
 * with evidenceTier OBSERVED and sampleCount 1, and only the summaries from
 * aggregateCompatibilityEvidence express repetition or catalog verification.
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
    /**
     * copy() also goes through the primary constructor, so every storageSafe copy passes these
     * checks again; a failed check throws IllegalArgumentException.
     */
    init {
        require(version == 1) { "Unsupported layered scan evidence version: $version" }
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

/**
 * Stamped into the normalizerVersion of every record built by toLayeredScanEvidence.
 */
const val CURRENT_FAULT_NORMALIZER_VERSION: String = "fault-normalizer-v2"

/**
 * The nested storageSafe helpers use these limits; LayeredScanEvidence.storageSafe passes the same
 * values (80 and 96) as literals.
 */
private const val DETAIL_LIMIT: Int = 160
private const val IDENTIFIER_LIMIT: Int = 96
private const val IDENTITY_VALUE_LIMIT: Int = 80

/**
 * rawOperationEvidence is built only when rawOperationId is non-null; otherwise operationType,
 * outcome and responderAttribution are discarded and only the provider, package, transport, route
 * and verification level are kept.
 */
fun DiagnosticProviderDescriptor.toOemResultProvenance(
    transportType: String,
    routeId: String,
    operationType: DiagnosticProviderCapability,
    outcome: String,
    rawOperationId: String?,
    verificationLevel: DiagnosticProviderConfidence,
    responderAttribution: LayeredResponderAttribution? = null,
): OemResultProvenance = OemResultProvenance(
    providerId = id,
    dataPackageId = dataSource.id,
    transportType = transportType,
    routeId = routeId,
    rawOperationEvidence = rawOperationId?.let {
        RawOperationEvidence(
            operationId = it,
            operationType = operationType,
            outcome = outcome,
            responderAttribution = responderAttribution,
        )
    },
    verificationLevel = verificationLevel,
)

/**
 * scanId, timestamps, outcome and tier are left out of the key, so scans that differ only in those
 * fields fall into the same compatibility group.
 */
fun LayeredScanEvidence.compatibilityAggregationKey(): CompatibilityAggregationKey =
    CompatibilityAggregationKey(
        adapterProduct = adapterProduct,
        transportType = transportType,
        adapterFacts = adapterFacts,
        routeId = routeId,
        vehicleProfileId = vehicleFingerprint?.profileId,
        vehicleFingerprintConfidence = vehicleFingerprint?.confidence,
        moduleNetwork = moduleNetwork,
    )

/**
 * An empty list gives an empty result; records are grouped first, and scans are de-duplicated only
 * inside each group.
 */
fun aggregateCompatibilityEvidence(
    records: List<LayeredScanEvidence>,
): List<CompatibilityEvidenceSummary> =
    records.groupBy { it.compatibilityAggregationKey() }.map { (key, group) ->
        val uniqueScans = group.distinctBy(LayeredScanEvidence::scanId)
        // A single catalog-verified scan outranks repeated observations.
        val tier = when {
            // distinctBy keeps the first record for each scanId, so a VERIFIED_CATALOG tier on a
            // later duplicate of the same scanId is lost.
            uniqueScans.any {
                it.evidenceTier == CompatibilityEvidenceTier.VERIFIED_CATALOG
            } -> CompatibilityEvidenceTier.VERIFIED_CATALOG
            // The input sampleCount is ignored. Two records with scanIds "a" and "b" give REPEATED
            // with sampleCount 2, while two records that both carry scanId "a" give OBSERVED with
            // sampleCount 1.
            uniqueScans.size >= 2 -> CompatibilityEvidenceTier.REPEATED
            else -> CompatibilityEvidenceTier.OBSERVED
        }
        // The outcome counts come from the same de-duplicated scans, so they always add up to
        // sampleCount.
        CompatibilityEvidenceSummary(
            key = key,
            evidenceTier = tier,
            sampleCount = uniqueScans.size,
            outcomes = uniqueScans.groupingBy(LayeredScanEvidence::outcome).eachCount(),
        )
    }

/**
 * encodeDefaults writes defaulted fields such as version, evidenceTier and sampleCount, and
 * explicitNulls = false omits null properties instead of writing them as null.
 */
private val LayeredEvidenceJson = Json {
    encodeDefaults = true
    explicitNulls = false
}

fun LayeredScanEvidence.toJsonObject(): JsonObject {
    // Sanitizing happens here, so callers cannot export an unsanitized record through this path.
    val storageSafe = storageSafe()
    // Encoding to a string and parsing it back gives a JsonObject that uses the same Json
    // configuration.
    return LayeredEvidenceJson.parseToJsonElement(
        LayeredEvidenceJson.encodeToString(LayeredScanEvidence.serializer(), storageSafe),
    ).jsonObject
}

/**
 * Gives one record per entry in layerResults, in the same order; scanId, the timestamps and the
 * adapter, vehicle and transport snapshots are shared by all of them.
 */
fun DiagnosticScanReport.toLayeredScanEvidence(
    facts: DiagnosticSessionFacts,
    routes: Map<DiagnosticLayerId, DiagnosticRouteDescriptor>,
    scanId: String,
    startedAtMs: Long,
    observedAtMs: Long,
    rawOperationId: String? = null,
    operationType: DiagnosticProviderCapability = DiagnosticProviderCapability.MODULE_DISCOVERY,
    vehicleIdentity: VehicleIdentityState? = null,
    providers: Map<DiagnosticLayerId, DiagnosticProviderDescriptor> = emptyMap(),
    providerStates: Map<DiagnosticProviderId, DiagnosticProviderRuntimeState> = emptyMap(),
    transportCapabilities: Set<DiagnosticTransportCapability> = emptySet(),
): List<LayeredScanEvidence> {
    val profile = facts.adapterProfile
    // For example, a profile with transport BLUETOOTH and no identifier gives "BLUETOOTH|", and
    // without a profile the key is "native_link|" plus the transportKind name; the key is stored
    // only after redactStableId.
    val adapterKey = profile?.let {
        "${it.transportType.name}|${it.adapterIdentifier.orEmpty()}"
    } ?: "native_link|${facts.transportKind.name}"
    // Each adapter capability is recorded as its evidence enum name; without an adapter profile
    // every field keeps the LayeredAdapterFacts default.
    val adapterFacts = profile?.let {
        LayeredAdapterFacts(
            elmAt = it.elmAtEvidence.name,
            headers = it.headersEvidence.name,
            can11Bit = it.can11BitEvidence.name,
            can29Bit = it.can29BitEvidence.name,
            isoTp = it.isoTpEvidence.name,
            longFrames = it.longFramesEvidence.name,
        )
    } ?: LayeredAdapterFacts()
    val vehicleProfile = facts.vehicleProfile
    // Detected vehicle identity wins over the catalog profile, but profileId still comes from the
    // catalog profile, so it is null when facts carry no vehicleProfile.
    val vehicleFingerprint = vehicleIdentity?.let {
        LayeredVehicleFingerprint(
            year = it.yearField.value,
            make = it.makeField.value,
            model = it.modelField.value,
            profileId = vehicleProfile?.profileId,
            confidence = it.provenance.name,
        )
    } ?: vehicleProfile?.let {
        // This fallback marks its confidence as "catalog_profile" and turns a blank make into
        // null; when there is neither identity nor profile, the fingerprint is null.
        LayeredVehicleFingerprint(
            make = it.make.takeIf(String::isNotBlank),
            model = it.model,
            profileId = it.profileId,
            confidence = "catalog_profile",
        )
    }
    // Computed once outside the loop because it does not depend on the layer.
    val identityEvidence = vehicleIdentity?.toLayeredEvidence()
    val profileEvidence = vehicleProfile?.let {
        LayeredDiagnosticProfileEvidence(it.profileId, it.displayName)
    }
    // Sorted by name so that the same capability set always serializes in the same order.
    val transportCapabilitySnapshot = transportCapabilities
        .sortedBy(DiagnosticTransportCapability::name)
    // Uses the same "native_link" fallback as adapterKey, so records without an adapter profile
    // stay consistent.
    val transportType = profile?.transportType?.name ?: "native_link"
    // Each layer result needs a blueprint entry with the same layerId, because first throws
    // NoSuchElementException when none exists; a decision, route or provider can be absent.
    return layerResults.map { result ->
        val blueprintEntry = blueprint.entries.first { it.layerId == result.layerId }
        val decision = decisions.firstOrNull { it.layerId == result.layerId }
        val route = routes[result.layerId]
        val provider = providers[result.layerId]
        // The retained runtime state is looked up only when the layer has a provider, and it only
        // supplies a fallback confidence.
        val retainedState = provider?.let { providerStates[it.id] }
        // Only the first responder is attributed; any further responder evidence is dropped.
        val responder = result.responderEvidence.firstOrNull()
        val responderAttribution = responder?.let {
            // The response id is written as uppercase hex, for example 0x7E8 becomes "7E8";
            // verified is false only for WRONG_RESPONDER and UNVERIFIED_RESPONDER.
            LayeredResponderAttribution(
                responseId = it.responseId.toString(16).uppercase(),
                verified = result.status !in setOf(
                    LayerOutcomeStatus.WRONG_RESPONDER,
                    LayerOutcomeStatus.UNVERIFIED_RESPONDER,
                ),
                protocol = it.protocol,
            )
        }
        // Layers without a route are recorded under the literal "unresolved" in routeId and in the
        // transport evidence.
        val routeKey = route?.routeKey ?: "unresolved"
        val providerEvidence = provider?.let {
            // verificationLevel uses the blueprint's actual confidence first, then the provider's
            // retained confidence, then UNVERIFIED.
            LayeredProviderEvidence(
                providerId = it.id,
                implementationKind = it.implementationKind,
                planningApplicability = blueprintEntry.status,
                runtimeResolution = decision?.status,
                runtimeResolutionReason = decision?.reason,
                applicabilityDetail = blueprintEntry.detail,
                dataPackageId = it.dataSource.id,
                dataProvenance = it.dataSource.provenance,
                capabilities = it.capabilities.sortedBy(DiagnosticProviderCapability::name),
                verificationLevel = blueprintEntry.actualConfidence
                    ?: retainedState?.confidence
                    ?: DiagnosticProviderConfidence.UNVERIFIED,
                providerHealth = blueprintEntry.providerHealth,
                actualConfidence = blueprintEntry.actualConfidence,
                requiredConfidence = blueprintEntry.requiredConfidence,
                diagnosticDataAvailable = blueprintEntry.diagnosticDataAvailable,
                transportAvailable = blueprintEntry.transportAvailable,
                missingTransportCapabilities = blueprintEntry.missingTransportCapabilities
                    .sortedBy(DiagnosticTransportCapability::name),
                executableAvailability = blueprintEntry.executableAvailability,
                runtimeOutcome = result.status,
                runtimeExecutionReason = result.reason,
                supersededByProviderIds = blueprintEntry.supersededByProviderIds
                    .sortedBy(DiagnosticProviderId::value),
                supersededWork = blueprintEntry.supersededWork.map(SupersededWorkEvidence::toLayeredEvidence),
            )
        }
        // OEM provenance is produced only for a provider that is not STANDARD, and only when the
        // layer status is neither NOT_ATTEMPTED nor RESTORATION_FAILED.
        val trustedProvider = provider?.takeUnless {
            it.implementationKind == DiagnosticProviderImplementationKind.STANDARD ||
                result.status in setOf(
                    LayerOutcomeStatus.NOT_ATTEMPTED,
                    LayerOutcomeStatus.RESTORATION_FAILED,
                )
        }
        // Uses the same confidence fallback chain as providerEvidence, so both report the same
        // verification level.
        val oemProvenance = trustedProvider?.toOemResultProvenance(
            transportType = transportType,
            routeId = routeKey,
            operationType = operationType,
            outcome = result.status.name,
            rawOperationId = rawOperationId,
            verificationLevel = blueprintEntry.actualConfidence
                ?: retainedState?.confidence
                ?: DiagnosticProviderConfidence.UNVERIFIED,
            responderAttribution = responderAttribution,
        )
        // LayeredScanOutcome.valueOf throws IllegalArgumentException if it has no constant named
        // like the layer status; when no runtime decision exists, resolutionDecision falls back to
        // the blueprint plan status.
        LayeredScanEvidence(
            scanId = scanId,
            startedAtMs = startedAtMs,
            observedAtMs = observedAtMs,
            adapterProduct = DiagnosticEvidenceEvent.redactStableId(adapterKey),
            transportType = transportType,
            adapterFacts = adapterFacts,
            vehicleFingerprint = vehicleFingerprint,
            blueprintEntry = LayeredBlueprintEntry(
                layerId = result.layerId.value,
                planStatus = blueprintEntry.status.name,
                allocatedBudgetMs = blueprintEntry.allocatedBudgetMs,
                reservedBudgetMs = blueprintEntry.reservedBudgetMs,
            ),
            resolutionDecision = decision?.status?.name ?: blueprintEntry.status.name,
            routeId = routeKey,
            outcome = LayeredScanOutcome.valueOf(result.status.name),
            responderAttribution = responderAttribution,
            normalizerVersion = CURRENT_FAULT_NORMALIZER_VERSION,
            absenceReason = result.status.toAbsenceReason(),
            moduleNetwork = route?.network,
            evidenceTier = CompatibilityEvidenceTier.OBSERVED,
            sampleCount = 1,
            vehicleIdentity = identityEvidence,
            diagnosticProfile = profileEvidence,
            provider = providerEvidence,
            transport = LayeredTransportEvidence(
                transportType = transportType,
                routeId = routeKey,
                link = route?.link,
                network = route?.network,
                framing = route?.framing,
                capabilities = transportCapabilitySnapshot,
            ),
            resultProvenance = oemProvenance,
        )
    }
}

/**
 * Only whether a VIN exists is recorded, together with its status and source; the VIN value itself
 * is never copied into the evidence.
 */
private fun VehicleIdentityState.toLayeredEvidence(): LayeredVehicleIdentityEvidence =
    LayeredVehicleIdentityEvidence(
        vinPresent = vinField.value != null,
        vinStatus = vinField.status,
        vinSource = vinField.source,
        year = yearField.toLayeredEvidence(),
        make = makeField.toLayeredEvidence(),
        model = modelField.toLayeredEvidence(),
        trim = trimField.toLayeredEvidence(),
        platform = platformField.toLayeredEvidence(),
        engine = engineField.toLayeredEvidence(),
        transmission = transmissionField.toLayeredEvidence(),
        provenance = provenance,
        applicability = applicability,
    )

/**
 * A field without a value gives null rather than an empty fact; any other value is stored through
 * toString.
 */
private fun <T> DetectedVehicleField<T>.toLayeredEvidence(): LayeredVehicleFact? =
    value?.let { LayeredVehicleFact(value = it.toString(), status = status, source = source) }

/**
 * Only the string values are bounded; VIN presence, status, provenance and applicability are kept
 * unchanged.
 */
private fun LayeredVehicleIdentityEvidence.storageSafe(): LayeredVehicleIdentityEvidence = copy(
    year = year?.storageSafe(),
    make = make?.storageSafe(),
    model = model?.storageSafe(),
    trim = trim?.storageSafe(),
    platform = platform?.storageSafe(),
    engine = engine?.storageSafe(),
    transmission = transmission?.storageSafe(),
)

/**
 * Each vehicle fact value is limited to 80 characters after sanitizing.
 */
private fun LayeredVehicleFact.storageSafe(): LayeredVehicleFact =
    copy(value = value.evidenceSafe(IDENTITY_VALUE_LIMIT))

/**
 * Provider ids are rebuilt from sanitized values; implementation kind, statuses, capability lists
 * and confidences are kept unchanged.
 */
private fun LayeredProviderEvidence.storageSafe(): LayeredProviderEvidence = copy(
    providerId = DiagnosticProviderId(providerId.value.evidenceSafe(IDENTIFIER_LIMIT)),
    applicabilityDetail = applicabilityDetail?.evidenceSafe(DETAIL_LIMIT),
    dataPackageId = dataPackageId.evidenceSafe(IDENTIFIER_LIMIT),
    supersededByProviderIds = supersededByProviderIds
        .map { DiagnosticProviderId(it.value.evidenceSafe(IDENTIFIER_LIMIT)) },
    supersededWork = supersededWork.map(LayeredSupersededWorkEvidence::storageSafe),
)

/**
 * Request and response addresses become uppercase hex text, in the same form that responder
 * attribution uses.
 */
private fun SupersededWorkEvidence.toLayeredEvidence(): LayeredSupersededWorkEvidence =
    LayeredSupersededWorkEvidence(
        operation = operation,
        requestId = address.requestId.toString(16).uppercase(),
        responseId = address.responseId.toString(16).uppercase(),
        winningProviderId = winningProviderId,
    )

/**
 * The hex addresses are sanitized even though they are generated here, which keeps every string
 * under the same limit.
 */
private fun LayeredSupersededWorkEvidence.storageSafe(): LayeredSupersededWorkEvidence = copy(
    requestId = requestId.evidenceSafe(IDENTIFIER_LIMIT),
    responseId = responseId.evidenceSafe(IDENTIFIER_LIMIT),
    winningProviderId = DiagnosticProviderId(
        winningProviderId.value.evidenceSafe(IDENTIFIER_LIMIT),
    ),
)

/**
 * Every transport string, including routeId and the optional link, network and framing, is limited
 * to 96 characters.
 */
private fun LayeredTransportEvidence.storageSafe(): LayeredTransportEvidence = copy(
    transportType = transportType.evidenceSafe(IDENTIFIER_LIMIT),
    routeId = routeId.evidenceSafe(IDENTIFIER_LIMIT),
    link = link?.evidenceSafe(IDENTIFIER_LIMIT),
    network = network?.evidenceSafe(IDENTIFIER_LIMIT),
    framing = framing?.evidenceSafe(IDENTIFIER_LIMIT),
)

/**
 * Public so that OEM provenance can be reduced on its own; the verification level is not a string
 * and is kept as it is.
 */
fun OemResultProvenance.storageSafe(): OemResultProvenance = copy(
    providerId = DiagnosticProviderId(providerId.value.evidenceSafe(IDENTIFIER_LIMIT)),
    dataPackageId = dataPackageId.evidenceSafe(IDENTIFIER_LIMIT),
    transportType = transportType.evidenceSafe(IDENTIFIER_LIMIT),
    routeId = routeId.evidenceSafe(IDENTIFIER_LIMIT),
    rawOperationEvidence = rawOperationEvidence?.storageSafe(),
)

/**
 * The operation id uses evidenceSafeOperationId instead of the generic evidenceSafe, while outcome
 * is limited to 96 characters.
 */
fun RawOperationEvidence.storageSafe(): RawOperationEvidence = copy(
    operationId = evidenceSafeOperationId(operationId),
    outcome = outcome.evidenceSafe(IDENTIFIER_LIMIT),
    responderAttribution = responderAttribution?.storageSafe(),
)

/**
 * Only responseId and protocol are bounded; the verified flag stays unchanged.
 */
private fun LayeredResponderAttribution.storageSafe(): LayeredResponderAttribution = copy(
    responseId = responseId.evidenceSafe(IDENTIFIER_LIMIT),
    protocol = protocol?.evidenceSafe(IDENTIFIER_LIMIT),
)

/**
 * Sanitizing comes first, then trimming, then truncation; for example, with a limit of 5, "
 * abcdefg " that passes sanitize unchanged becomes "abcde".
 */
internal fun String.evidenceSafe(maxLength: Int): String =
    EvidencePrivacy.sanitize(this).trim().take(maxLength)

/**
 * Only these four statuses explain missing data; every other status, including successful ones,
 * gives a null absenceReason.
 */
private fun LayerOutcomeStatus.toAbsenceReason(): LayeredAbsenceReason? = when (this) {
    LayerOutcomeStatus.NETWORK_UNAVAILABLE -> LayeredAbsenceReason.ADAPTER_ROUTE_UNAVAILABLE
    LayerOutcomeStatus.NO_DATA -> LayeredAbsenceReason.VEHICLE_NO_RESPONSE
    LayerOutcomeStatus.INTEGRATION_DATA_MISSING -> LayeredAbsenceReason.INTEGRATION_DATA_MISSING
    LayerOutcomeStatus.MANUAL_SWITCH_UNVERIFIED -> LayeredAbsenceReason.MANUAL_SWITCH_UNVERIFIED
    else -> null
}
