/*
 * Assembles diagnostic layer registries in a fixed slot order for two transport setups. elm checks
 * each caller-supplied registration against its expected provider and layer id pair through
 * requireSlot, then passes the list in order to ZenvoLorDiagnosticLayerRegistry.create.
 * nativeUnavailable needs no input and binds fresh layers whose run lambdas come from
 * unreachableNative, so any execution throws. Both paths end with a BmwEdiabasProvider entry
 * tagged with the matching ModuleScanTransportKind.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderRegistration
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.SupportedVehicleScope

/**
 * Builds the layer registries; every registration list ends with the BMW entry: the live EDIABAS
 * registration when the ELM registry is handed a BMW runtime, else module-discovery-unavailable.
 */
internal object DiagnosticLayerRegistryFactory {
    /**
     * Compared by equality with the externalVag provider's supportedVehicles, so that provider
     * must declare exactly this two-name set, neither more nor fewer names.
     */
    private val vagScope = SupportedVehicleScope.Manufacturers(setOf("Audi", "Volkswagen"))
    /**
     * Throws IllegalArgumentException before building anything when a slot check fails; checks run
     * in parameter order, so the first mismatching slot is the one reported.
     */
    fun elm(
        standard: DiagnosticProviderRegistration,
        addressedUds: DiagnosticProviderRegistration,
        vag: DiagnosticProviderRegistration,
        ford: DiagnosticProviderRegistration,
        externalVag: DiagnosticProviderRegistration? = null,
        bmwEdiabasRuntime: BmwEdiabasRuntime? = null,
    ): ZenvoLorDiagnosticLayerRegistry {
        requireSlot("standard", standard, "standard-obd", "obd-ii")
        requireSlot("addressedUds", addressedUds, "generic-uds", "uds-addressed")
        // For vag, ford and externalVag the provider id and layer id are the same string, while
        // standard and addressedUds each use two distinct ids.
        requireSlot("vag", vag, "vag-generic-uds", "vag-generic-uds")
        requireSlot("ford", ford, "ford-can", "ford-can")
        if (externalVag != null) {
            requireSlot("externalVag", externalVag, "external-vag-engine", "external-vag-engine")
            // A scope listing only one of the two names, or an extra one, fails this check even
            // though the slot ids matched.
            require(externalVag.provider.supportedVehicles == vagScope) {
                "Task 11 externalVag registration must be Audi/Volkswagen-only."
            }
        }
        // listOfNotNull plus the spread inserts zero or one element after ford, so the list holds
        // five or six entries and the final entry stays last either way.
        return ZenvoLorDiagnosticLayerRegistry.create(
            listOf(
                standard,
                addressedUds,
                vag,
                ford,
                *listOfNotNull(externalVag).toTypedArray(),
                bmwEdiabasRuntime?.let { BmwEdiabasProvider.liveRegistration(it) }
                    ?: BmwEdiabasProvider.moduleDiscoveryUnavailableRegistration(
                        ModuleScanTransportKind.ELM,
                    ),
            ),
        )
    }

    /**
     * Every bound layer gets an empty first argument and a single capability, and its run lambda
     * throws IllegalStateException when invoked, so this registry can list capabilities but cannot
     * execute any layer.
     */
    fun nativeUnavailable(): ZenvoLorDiagnosticLayerRegistry {
        return ZenvoLorDiagnosticLayerRegistry.create(
            listOf(
                ZenvoLorDiagnosticLayerRegistry.bound(
                    ObdDiagnosticLayer(emptyList(), unreachableNative("standard OBD")),
                    setOf(DiagnosticProviderCapability.MODULE_DISCOVERY),
                ),
                ZenvoLorDiagnosticLayerRegistry.bound(
                    AddressedUdsDiagnosticLayer(
                        emptyList(),
                        run = unreachableNative("addressed UDS"),
                    ),
                    setOf(DiagnosticProviderCapability.DTC_READ),
                ),
                ZenvoLorDiagnosticLayerRegistry.bound(
                    VagGenericUdsProvider(
                        emptyList(),
                        run = unreachableNative("VAG generic UDS"),
                    ),
                    setOf(DiagnosticProviderCapability.DTC_READ),
                ),
                ZenvoLorDiagnosticLayerRegistry.bound(
                    FordDiagnosticLayer(false, unreachableNative("Ford")),
                    setOf(DiagnosticProviderCapability.MODULE_DISCOVERY),
                ),
                BmwEdiabasProvider.moduleDiscoveryUnavailableRegistration(
                    ModuleScanTransportKind.NATIVE,
                ),
            ),
        )
    }

    // Rejects a registration whose provider or layer id does not match the expected slot.
    private fun requireSlot(
        slot: String,
        registration: DiagnosticProviderRegistration,
        providerId: String,
        layerId: String,
    ) {
        // Both ids are compared by their string value; a match on only one of them still fails.
        require(registration.provider.id.value == providerId && registration.layerDescriptor.id.value == layerId) {
            "Task 11 $slot registration must be $providerId/$layerId."
        }
    }

    /**
     * Returns a suspend lambda instead of throwing at once, so building the layers succeeds and
     * the error() call surfaces only when a layer actually runs; the provider label changes only
     * the message.
     */
    private fun unreachableNative(
        provider: String,
    ): suspend (LayerExecutionContext) -> DiagnosticLayerResult = {
        error("Task 11 native $provider execution is unreachable without an admitted physical transport.")
    }
}
