package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticDataProvenance
import com.welrivex.dashobd.layers.DiagnosticDataSource
import com.welrivex.dashobd.layers.DiagnosticLayerDescriptor
import com.welrivex.dashobd.layers.DiagnosticLayerFactory
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticLayerStage
import com.welrivex.dashobd.layers.DiagnosticOwnershipSpecificity
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderImplementationKind
import com.welrivex.dashobd.layers.DiagnosticProviderRegistration
import com.welrivex.dashobd.layers.DiagnosticProviderRuntimeState
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerBudget
import com.welrivex.dashobd.layers.SupportedVehicleScope

/**
 * Registration data for the external Audi/Volkswagen provider.
 */
object VagEdiabasProvider {
    val ID = DiagnosticProviderId("vag-ediabaslib")
    const val DATA_SOURCE_ID = "ediabas-vag-user-import"

    /**
     * Budget example: 750 ms per command allows four commands within the 3,000 ms layer limit, and
     * the 15,000 ms session limit covers five such layers.
     */
    val layerDescriptor = DiagnosticLayerDescriptor(
        id = DiagnosticLayerId("vag-ediabaslib"),
        stage = DiagnosticLayerStage.MANUFACTURER,
        policyRevision = 1,
        requiresEverySeed = false,
        budget = LayerBudget(perLayerMs = 3_000, totalSessionMs = 15_000, perCommandMs = 750),
        applicability = LayerApplicability.Applicable,
    )

    /**
     * The vehicle scope is the same Audi/Volkswagen set that the Task 11 factory requires for its
     * externalVag slot.
     */
    val descriptor = DiagnosticProviderDescriptor(
        id = ID,
        implementationKind = DiagnosticProviderImplementationKind.EXTERNAL,
        supportedVehicles = SupportedVehicleScope.Manufacturers(setOf("Audi", "Volkswagen")),
        capabilities = setOf(
            DiagnosticProviderCapability.MODULE_DISCOVERY,
            DiagnosticProviderCapability.DTC_READ,
            DiagnosticProviderCapability.DTC_CLEAR,
            DiagnosticProviderCapability.LIVE_DATA,
            DiagnosticProviderCapability.SERVICE_FUNCTIONS,
        ),
        dataSource = DiagnosticDataSource(
            id = DATA_SOURCE_ID,
            provenance = DiagnosticDataProvenance.EXTERNAL,
        ),
        transportCapabilities = setOf(DiagnosticTransportCapability.VAG_REPLACEMENT_FIRMWARE),
        confidence = DiagnosticProviderConfidence.OFFLINE_TESTED,
        ownershipSpecificity = DiagnosticOwnershipSpecificity.MANUFACTURER_SPECIFIC,
    )

    /**
     * By default the runtime state uses OFFLINE_TESTED, the same confidence the descriptor
     * declares. The factory map is keyed by capability and passed through unchanged.
     */
    fun registration(
        executableFactories: Map<DiagnosticProviderCapability, DiagnosticLayerFactory>,
        initialRuntimeState: DiagnosticProviderRuntimeState =
            DiagnosticProviderRuntimeState(confidence = DiagnosticProviderConfidence.OFFLINE_TESTED),
    ): DiagnosticProviderRegistration =
        DiagnosticProviderRegistration(
            layerDescriptor = layerDescriptor,
            provider = descriptor,
            initialRuntimeState = initialRuntimeState,
            executableFactories = executableFactories,
        )
}
