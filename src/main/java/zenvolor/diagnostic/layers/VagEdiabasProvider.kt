/*
 * Describes one external diagnostic provider through fixed descriptors and combines them with
 * caller-supplied factories into a registration. layerDescriptor and descriptor are built once as
 * object properties and are shared by every registration call. Only the runtime state and the
 * capability-to-factory map vary between calls.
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

/**
 * Holds no mutable state; every property is fixed when the object is initialized.
 */
object VagEdiabasProvider {
    /**
     * The layer id uses the same string but is a separate DiagnosticLayerId value, because
     * provider and layer ids are held by different wrapper types.
     */
    val ID = DiagnosticProviderId("vag-ediabaslib")
    /**
     * Declared const so it is usable where a compile-time constant is required; descriptor uses it
     * as the id of its DiagnosticDataSource.
     */
    const val DATA_SOURCE_ID = "ediabas-vag-user-import"

    /**
     * Same budget as the BMW layer: 3,000 ms minimum, 15,000 ms preferred and a 750 ms restoration
     * reserve.
     */
    val layerDescriptor = DiagnosticLayerDescriptor(
        id = DiagnosticLayerId("vag-ediabaslib"),
        stage = DiagnosticLayerStage.MANUFACTURER,
        registryPriority = 1,
        mandatory = false,
        budget = LayerBudget(minimumMs = 3_000, preferredMs = 15_000, restorationReserveMs = 750),
        applicability = LayerApplicability.Applicable,
    )

    /**
     * The vehicle scope is the same Audi/Volkswagen set that the registry factory requires for its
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
        requiredTransportCapabilities = setOf(DiagnosticTransportCapability.VAG_REPLACEMENT_FIRMWARE),
        minimumConfidence = DiagnosticProviderConfidence.OFFLINE_TESTED,
        ownershipSpecificity = DiagnosticOwnershipSpecificity.MANUFACTURER_SPECIFIC,
    )

    /**
     * The map is not checked against the five capabilities declared in descriptor, so a declared
     * capability with no entry in executableFactories has no factory in the result. The default
     * runtime state uses OFFLINE_TESTED, the same value as descriptor's minimumConfidence, so a
     * call without a second argument starts exactly at the declared minimum.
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
