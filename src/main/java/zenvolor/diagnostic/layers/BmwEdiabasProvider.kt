/*
 * Describes the BMW EDIABAS manufacturer provider as fixed metadata and builds its registration.
 * The singleton holds one layer descriptor and one provider descriptor. registration pairs them
 * with the caller's capability-to-factory map and runtime state, so every registration shares the
 * same descriptors and differs only in those arguments. Unlike the generic addressed UDS layer, it
 * runs in the manufacturer stage at priority 1, is limited to BMW, and needs a BMW D-CAN
 * transport.
 */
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

object BmwEdiabasProvider {
    /**
     * Names the data source in the provider descriptor, whose provenance is external, matching the
     * EXTERNAL implementation kind.
     */
    const val DATA_SOURCE_ID = "ediabas-bmw-user-import"

    val ID = DiagnosticProviderId("bmw-ediabaslib")
    /**
     * The layer id reuses the provider id string. Applicability is unconditional, unlike the
     * evidence-gated generic layer. Its budget is longer than the generic UDS layer's: 3 s
     * minimum, 15 s preferred, 750 ms restoration reserve.
     */
    val layerDescriptor = DiagnosticLayerDescriptor(
        id = DiagnosticLayerId("bmw-ediabaslib"),
        stage = DiagnosticLayerStage.MANUFACTURER,
        registryPriority = 1,
        mandatory = false,
        budget = LayerBudget(
            minimumMs = 3_000,
            preferredMs = 15_000,
            restorationReserveMs = 750
        ),
        applicability = LayerApplicability.Applicable
    )
    /**
     * Advertises five capabilities, including DTC clearing and service functions that the generic
     * layer lacks. BMW_NATIVE_DCAN is the required transport and BMW_ELM_DCAN an alternate. No
     * canonicalBaseline argument is passed, unlike in the generic provider.
     */
    val descriptor = DiagnosticProviderDescriptor(
        id = ID,
        implementationKind = DiagnosticProviderImplementationKind.EXTERNAL,
        supportedVehicles = SupportedVehicleScope.Manufacturers(setOf("BMW")),
        capabilities = setOf(
            DiagnosticProviderCapability.MODULE_DISCOVERY,
            DiagnosticProviderCapability.DTC_READ,
            DiagnosticProviderCapability.DTC_CLEAR,
            DiagnosticProviderCapability.LIVE_DATA,
            DiagnosticProviderCapability.SERVICE_FUNCTIONS
        ),
        dataSource = DiagnosticDataSource(
            id = DATA_SOURCE_ID,
            provenance = DiagnosticDataProvenance.EXTERNAL
        ),
        requiredTransportCapabilities = setOf(DiagnosticTransportCapability.BMW_NATIVE_DCAN),
        alternateTransportCapabilities = setOf(DiagnosticTransportCapability.BMW_ELM_DCAN),
        minimumConfidence = DiagnosticProviderConfidence.OFFLINE_TESTED,
        ownershipSpecificity = DiagnosticOwnershipSpecificity.MANUFACTURER_SPECIFIC
    )

    /**
     * The default runtimeStateProvider captures whatever initialRuntimeState the call received, so
     * passing only a custom initial state makes the provider return that same state every time.
     * Passing a provider lets the state change after registration while the initial value stays as
     * given. The default initial state sets confidence to OFFLINE_TESTED, the level the descriptor
     * names as its minimum.
     */
    fun registration(
        executableFactories: Map<DiagnosticProviderCapability, DiagnosticLayerFactory>,
        initialRuntimeState: DiagnosticProviderRuntimeState =
            DiagnosticProviderRuntimeState(
                confidence = DiagnosticProviderConfidence.OFFLINE_TESTED
            ),
        runtimeStateProvider: () -> DiagnosticProviderRuntimeState = { initialRuntimeState }
    ): DiagnosticProviderRegistration = DiagnosticProviderRegistration(
        layerDescriptor = layerDescriptor,
        provider = descriptor,
        executableFactories = executableFactories,
        initialRuntimeState = initialRuntimeState,
        runtimeStateProvider = runtimeStateProvider
    )
}
