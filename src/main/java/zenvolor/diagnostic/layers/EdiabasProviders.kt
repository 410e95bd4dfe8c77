/*
 * Builds provider registrations for the receiver provider in two forms. In the live form, the
 * layers and health follow whether the runtime host is available. In the other form, module
 * discovery is always reported as unavailable for a given scan transport. Each live factory call
 * re-checks the host, so a layer built later can switch between executing through the runtime and
 * an unavailable placeholder. The unavailable form pairs a copied layer descriptor marked as
 * missing integration data with a layer whose run returns that status without using any transport.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticLayerFactory
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderHealth
import com.welrivex.dashobd.layers.DiagnosticProviderRegistration
import com.welrivex.dashobd.layers.DiagnosticProviderRuntimeState
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.layers.LayerPlanReason

internal fun BmwEdiabasProvider.liveRegistration(
    runtime: BmwEdiabasRuntime
): DiagnosticProviderRegistration = registration(
    executableFactories = mapOf(
        DiagnosticProviderCapability.MODULE_DISCOVERY to DiagnosticLayerFactory {
            // The host check runs each time the factory is invoked, not once at registration, so
            // availability is sampled when a layer is built.
            if (runtime.hostIsAvailable()) {
                EdiabasProviderLayer.bmw(run = runtime::execute)
            } else {
                EdiabasProviderLayer.bmwUnavailable(
                    detail = "EDIABAS internal host is not ready for the current diagnostic session."
                )
            }
        },
        DiagnosticProviderCapability.DTC_READ to DiagnosticLayerFactory {
            // This branches the same way as module discovery, and both capabilities run through
            // the runtime's shared execute function.
            if (runtime.hostIsAvailable()) {
                EdiabasProviderLayer.bmw(run = runtime::execute)
            } else {
                EdiabasProviderLayer.bmwUnavailable(
                    detail = "EDIABAS internal host is not ready for the current diagnostic session."
                )
            }
        }
    ),
    runtimeStateProvider = {
        DiagnosticProviderRuntimeState(
            health = if (runtime.hostIsAvailable()) {
                // Health comes from a separate host check, so a layer that was already built keeps
                // the branch it took even if health later changes.
                DiagnosticProviderHealth.AVAILABLE
            } else {
                DiagnosticProviderHealth.UNAVAILABLE
            },
            confidence = DiagnosticProviderConfidence.OFFLINE_TESTED
        )
    }
)

internal fun BmwEdiabasProvider.moduleDiscoveryUnavailableRegistration(
    transportKind: ModuleScanTransportKind
): DiagnosticProviderRegistration {
    // The match covers both transport kinds, and only the wording of the detail differs.
    val reason = when (transportKind) {
        ModuleScanTransportKind.ELM ->
            "Task 11 BMW ELM module discovery has no verified address-aware ZenvoLor evidence."
        ModuleScanTransportKind.NATIVE ->
            "Task 11 BMW native module discovery has no verified address-aware ZenvoLor evidence."
    }
    // The copy keeps every other field of the layer descriptor and replaces only its
    // applicability.
    val descriptor = layerDescriptor.copy(
        applicability = LayerApplicability.Unavailable(
            reason = LayerPlanReason.INTEGRATION_DATA_MISSING,
            detail = reason
        )
    )
    // The local descriptor is the layer descriptor, while this.descriptor is the provider's own.
    // Health is still AVAILABLE, so only the applicability and the run result signal the missing
    // data.
    return DiagnosticProviderRegistration(
        layerDescriptor = descriptor,
        provider = this.descriptor,
        initialRuntimeState = DiagnosticProviderRuntimeState(
            health = DiagnosticProviderHealth.AVAILABLE,
            confidence = DiagnosticProviderConfidence.OFFLINE_TESTED
        ),
        moduleDiscoveryFactory = {
            EdiabasProviderLayer(
                descriptor = descriptor,
                providerDescriptor = this.descriptor,
                route = DiagnosticRouteDescriptor(
                    transport = if (transportKind == ModuleScanTransportKind.ELM) "elm" else "native_link",
                    link = "unavailable",
                    network = "unavailable",
                    framing = "unavailable",
                    routeKey = "task11-bmw-module-discovery-unavailable"
                ),
                run = {
                    DiagnosticLayerResult(
                        status = LayerOutcomeStatus.INTEGRATION_DATA_MISSING
                    )
                }
            )
        }
    )
}
