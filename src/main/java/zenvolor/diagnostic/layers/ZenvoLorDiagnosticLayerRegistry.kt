/*
 * Keeps the list of diagnostic provider registrations from which planning candidates are drawn.
 * create takes the caller's bound registrations and appends reserved placeholders for BMW, VAG,
 * generic VAG UDS and two external engines. A placeholder is skipped when its provider id is
 * already supplied, so a bound provider replaces its placeholder. The constructor then requires
 * provider ids and layer ids to be unique. bound turns a live DiagnosticLayer into an available,
 * offline-tested registration, while unavailableRegistration builds placeholders with unavailable
 * health.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticDataProvenance
import com.welrivex.dashobd.layers.DiagnosticDataSource
import com.welrivex.dashobd.layers.DiagnosticLayer
import com.welrivex.dashobd.layers.DiagnosticLayerDescriptor
import com.welrivex.dashobd.layers.DiagnosticLayerFactory
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticLayerStage
import com.welrivex.dashobd.layers.DiagnosticProviderCandidate
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderHealth
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderImplementationKind
import com.welrivex.dashobd.layers.DiagnosticProviderPlanningContext
import com.welrivex.dashobd.layers.DiagnosticProviderRegistration
import com.welrivex.dashobd.layers.DiagnosticProviderRuntimeState
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerBudget
import com.welrivex.dashobd.layers.LayerPlanReason
import com.welrivex.dashobd.layers.SupportedVehicleScope

/**
 * The constructor is private, so instances come from create, which always adds the non-duplicated
 * placeholders.
 */
internal class ZenvoLorDiagnosticLayerRegistry private constructor(
    val registrations: List<DiagnosticProviderRegistration>
) {
    init {
        // Compares the distinct count with the list size; for example, provider ids a, b, a give 2
        // against 3 and throw IllegalArgumentException.
        require(registrations.map { it.provider.id }.distinct().size == registrations.size) {
            "Diagnostic provider IDs must be unique."
        }
        // Checked separately because create deduplicates placeholders only by provider id; a
        // caller registration that reuses a placeholder's layer id under a different provider id
        // fails here.
        require(registrations.map { it.layerDescriptor.id }.distinct().size == registrations.size) {
            "Diagnostic layer IDs must be unique."
        }
    }

    /**
     * Each registration decides through candidateFor, and null results are dropped; the output
     * keeps registration order, with caller registrations ahead of placeholders.
     */
    fun candidates(context: DiagnosticProviderPlanningContext): List<DiagnosticProviderCandidate> =
        registrations.mapNotNull { it.candidateFor(context) }

    companion object {
        fun create(registrations: List<DiagnosticProviderRegistration>): ZenvoLorDiagnosticLayerRegistry {
            // A set of the caller's provider ids, used only as the membership test for filtering
            // placeholders.
            val existingProviderIds = registrations.mapTo(linkedSetOf()) { it.provider.id }
            val reservedUnavailableRegistrations = futureRegistrations()
                .filterNot { it.provider.id in existingProviderIds }
            // Concatenation order puts caller registrations first, which is also the order
            // candidates follows.
            return ZenvoLorDiagnosticLayerRegistry(registrations + reservedUnavailableRegistrations)
        }

        /**
         * The default executable capabilities are MODULE_DISCOVERY alone when the provider
         * declares it, and otherwise everything the provider declares. For example, a provider
         * declaring MODULE_DISCOVERY plus two others binds only MODULE_DISCOVERY, and one with no
         * capabilities gets an empty factory map. Every factory, including the evidence producer,
         * returns this same layer instance. The evidence producer factory is set only when the
         * descriptor lists produced evidence.
         */
        fun bound(
            layer: DiagnosticLayer,
            executableCapabilities: Set<DiagnosticProviderCapability> =
                setOf(DiagnosticProviderCapability.MODULE_DISCOVERY).intersect(
                    layer.providerDescriptor.capabilities
                ).ifEmpty { layer.providerDescriptor.capabilities }
        ): DiagnosticProviderRegistration =
            DiagnosticProviderRegistration(
                layerDescriptor = layer.descriptor,
                provider = layer.providerDescriptor,
                initialRuntimeState = DiagnosticProviderRuntimeState(
                    DiagnosticProviderHealth.AVAILABLE,
                    DiagnosticProviderConfidence.OFFLINE_TESTED
                ),
                executableFactories = executableCapabilities.associateWith { DiagnosticLayerFactory { layer } },
                evidenceProducerFactory = layer.takeIf { it.descriptor.producesEvidence.isNotEmpty() }
                    ?.let { DiagnosticLayerFactory { layer } }
            )

        /**
         * The BMW and VAG placeholders come from their provider objects with an empty map. The
         * other three are built here with no capabilities, and each is marked to be considered for
         * MODULE_DISCOVERY while unavailable.
         */
        private fun futureRegistrations(): List<DiagnosticProviderRegistration> = listOf(
            BmwEdiabasProvider.registration(emptyMap()),
            VagEdiabasProvider.registration(emptyMap()),
            unavailableRegistration(
                "vag-generic-uds",
                DiagnosticProviderDescriptor(
                    id = DiagnosticProviderId("vag-generic-uds"),
                    implementationKind = DiagnosticProviderImplementationKind.STANDARD,
                    supportedVehicles = SupportedVehicleScope.Manufacturers(setOf("Audi", "Volkswagen")),
                    capabilities = emptySet(),
                    dataSource = DiagnosticDataSource("zenvolor-vag-generic-uds", DiagnosticDataProvenance.ZENVOLOR_NATIVE),
                    requiredTransportCapabilities = setOf(DiagnosticTransportCapability.ADDRESSED_UDS),
                    minimumConfidence = DiagnosticProviderConfidence.UNVERIFIED
                ),
                LayerApplicability.Unavailable(
                    LayerPlanReason.DIAGNOSTIC_DATA_UNAVAILABLE,
                    "VAG coverage is generic OBD plus preliminary generic UDS only; no VAG-specific executable is bound into the live scan registry."
                ),
                considerWhenUnavailableFor = setOf(DiagnosticProviderCapability.MODULE_DISCOVERY)
            ),
            unavailableRegistration(
                "external-oem-engine",
                DiagnosticProviderDescriptor(
                    id = DiagnosticProviderId("external-oem-engine"),
                    implementationKind = DiagnosticProviderImplementationKind.EXTERNAL,
                    supportedVehicles = SupportedVehicleScope.AllVehicles,
                    capabilities = emptySet(),
                    dataSource = DiagnosticDataSource("external-oem-engine", DiagnosticDataProvenance.EXTERNAL),
                    requiredTransportCapabilities = setOf(DiagnosticTransportCapability.PROVIDER_OWNED_CONNECTION),
                    minimumConfidence = DiagnosticProviderConfidence.UNVERIFIED
                ),
                LayerApplicability.Unavailable(LayerPlanReason.PROVIDER_UNAVAILABLE, "Optional external OEM engine is not installed."),
                considerWhenUnavailableFor = setOf(DiagnosticProviderCapability.MODULE_DISCOVERY)
            ),
            unavailableRegistration(
                "external-vag-engine",
                DiagnosticProviderDescriptor(
                    id = DiagnosticProviderId("external-vag-engine"),
                    implementationKind = DiagnosticProviderImplementationKind.EXTERNAL,
                    supportedVehicles = SupportedVehicleScope.Manufacturers(setOf("Audi", "Volkswagen")),
                    capabilities = emptySet(),
                    dataSource = DiagnosticDataSource("external-vag-engine", DiagnosticDataProvenance.EXTERNAL),
                    requiredTransportCapabilities = setOf(DiagnosticTransportCapability.PROVIDER_OWNED_CONNECTION),
                    minimumConfidence = DiagnosticProviderConfidence.UNVERIFIED
                ),
                LayerApplicability.Unavailable(LayerPlanReason.PROVIDER_UNAVAILABLE, "Optional external VAG engine is not installed."),
                considerWhenUnavailableFor = setOf(DiagnosticProviderCapability.MODULE_DISCOVERY)
            )
        )

        /**
         * Every placeholder gets the manufacturer stage, registry priority Int.MAX_VALUE,
         * non-mandatory status, LayerBudget(1, 1, 0) and unavailable/unverified runtime state. No
         * executable or evidence factories are passed, so the registration's own defaults apply
         * for those.
         */
        private fun unavailableRegistration(
            layerId: String,
            provider: DiagnosticProviderDescriptor,
            applicability: LayerApplicability.Unavailable,
            considerWhenUnavailableFor: Set<DiagnosticProviderCapability> = emptySet()
        ): DiagnosticProviderRegistration = DiagnosticProviderRegistration(
            layerDescriptor = DiagnosticLayerDescriptor(
                id = DiagnosticLayerId(layerId),
                stage = DiagnosticLayerStage.MANUFACTURER,
                registryPriority = Int.MAX_VALUE,
                mandatory = false,
                budget = LayerBudget(1, 1, 0),
                applicability = applicability
            ),
            provider = provider,
            initialRuntimeState = DiagnosticProviderRuntimeState(
                DiagnosticProviderHealth.UNAVAILABLE,
                DiagnosticProviderConfidence.UNVERIFIED
            ),
            considerWhenUnavailableFor = considerWhenUnavailableFor
        )
    }
}
