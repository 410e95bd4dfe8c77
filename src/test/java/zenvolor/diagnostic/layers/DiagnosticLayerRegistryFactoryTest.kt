/*
 * Builds the ELM diagnostic layer registry with non-BMW layers that must never run, then asks it
 * for a BMW DTC-read candidate to see how the BMW slot reacts to the runtime it was given.
 * `bmwCandidate` reads the BMW registration's current runtime state on every call, so a change to
 * `hostReady` shows up in the next candidate. When the runtime is null, the registration itself
 * declares the layer unavailable.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.DiagnosticProviderApplicability
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderPlanningContext
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleOverride
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ELM registry's BMW slot is the live EDIABAS registration once it is handed a BMW runtime. */
class DiagnosticLayerRegistryFactoryTest {
    /**
     * Any layer built with this throws when run, so a passing test shows that only the BMW runtime
     * executed.
     */
    private val noRun: suspend (LayerExecutionContext) -> DiagnosticLayerResult = { error("not run") }

    private fun registry(runtime: BmwEdiabasRuntime?) = DiagnosticLayerRegistryFactory.elm(
        standard = ZenvoLorDiagnosticLayerRegistry.bound(ObdDiagnosticLayer(emptyList(), noRun)),
        addressedUds = ZenvoLorDiagnosticLayerRegistry.bound(AddressedUdsDiagnosticLayer(emptyList(), run = noRun)),
        vag = ZenvoLorDiagnosticLayerRegistry.bound(VagGenericUdsProvider(emptyList(), run = noRun)),
        ford = ZenvoLorDiagnosticLayerRegistry.bound(FordDiagnosticLayer(false, noRun)),
        bmwEdiabasRuntime = runtime,
    )

    /**
     * The planning context asks for DTC_READ on a vehicle overridden to BMW, with the BMW data
     * source and the BMW_ELM_DCAN transport available. The provider state is read from the
     * registration at call time, so hostIsAvailable at that moment decides applicability.
     */
    private fun bmwCandidate(runtime: BmwEdiabasRuntime?) = registry(runtime).let { registry ->
        val bmw = registry.registrations.single { it.provider.id == BmwEdiabasProvider.ID }
        registry.candidates(
            DiagnosticProviderPlanningContext(
                requestedCapability = DiagnosticProviderCapability.DTC_READ,
                vehicleIdentity = VehicleIdentityState(
                    vin = null, detectedYear = null, detectedMake = null, selectedProfile = null,
                    override = VehicleOverride(make = "BMW"),
                ),
                availableDiagnosticDataSourceIds = setOf(BmwEdiabasProvider.DATA_SOURCE_ID),
                transportCapabilities = setOf(DiagnosticTransportCapability.BMW_ELM_DCAN),
                providerStates = mapOf(BmwEdiabasProvider.ID to bmw.currentRuntimeState()),
            ),
        ).single { it.provider.id == BmwEdiabasProvider.ID }
    }

    @Test
    fun boundRuntimeReadsBmwModulesThroughItsHost() {
        // Read by hostIsAvailable each time it is called, so flipping it changes the next
        // candidate.
        var hostReady = true
        var executed = 0
        val runtime = object : BmwEdiabasRuntime {
            override fun hostIsAvailable() = hostReady
            override suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult {
                executed++
                return DiagnosticLayerResult(LayerOutcomeStatus.COMPLETED)
            }
        }
        // With the host ready, the candidate is Applicable and carries a layer.
        val live = bmwCandidate(runtime)
        assertEquals(DiagnosticProviderApplicability.Applicable, live.applicability)
        // Runs the candidate's layer once, which must go through the runtime's execute and nothing
        // else.
        runBlocking { live.layer!!.execute(LayerExecutionContext(1_000L, emptyList(), responderEvidence = emptyList(), moduleRecorder = {})) }
        assertEquals(1, executed)

        // Host not ready: the provider reports itself unavailable instead of running.
        hostReady = false
        // A fresh candidate re-reads the runtime state, so it now reports ProviderUnavailable.
        assertTrue(bmwCandidate(runtime).applicability is DiagnosticProviderApplicability.ProviderUnavailable)
        // No runtime handed on: BMW module discovery stays declared unavailable.
        val unbound = registry(null).registrations.single { it.provider.id == BmwEdiabasProvider.ID }
        assertTrue(unbound.layerDescriptor.applicability is LayerApplicability.Unavailable)
    }
}
