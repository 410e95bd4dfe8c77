/*
 * Takes one `ServiceFunctionExecutionCoordinator` through the confirm-then-execute cycle for a
 * low-risk oil service reset, with a LIVE gatekeeper and expert mode on. `prepareConfirmation`
 * arms one confirmation, and `executeConfirmed` uses it up. The send lambda counts its calls and
 * returns the `MutationResult` the coordinator then acts on. A `SentButUnverified` result leaves a
 * block that only `verifyAfterReconnect` lifts. After the first success, the test also checks the
 * single event written to the evidence recorder.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.connection.TransportType
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.servicefunctions.CoverageStatus
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.ZenvoLorTier

/** A service function runs once per explicit confirmation; an unverified send blocks further runs. */
class ServiceFunctionExecutionCoordinatorTest {

    private val function = ServiceFunction(
        id = "oil_reset", name = "Oil service reset", category = "MAINTENANCE_RESET",
        targetModuleId = "IC", riskLevel = "LOW", requirements = emptyList(), steps = emptyList(),
        confirmationText = "Reset?", coverageStatus = CoverageStatus.VERIFIED_ON_VEHICLE,
    )
    /**
     * connectionGeneration 7 and the function's id appear again in the event's callId.
     */
    private val action = ServiceFunctionAction(
        function = function, resolvedIdentity = "vin-1", providerId = "uds", connectionGeneration = 7,
        vehicleProfile = null, adapterProfile = AdapterCapabilityProfile(TransportType.WIFI, "ELM327", "wifi"),
        liveState = VehicleLiveState(durableLoggingActive = true),
    )

    @Test
    fun runsConfirmedFunctionOnceAndRecordsEvidence() = runBlocking {
        val evidence = DiagnosticEvidenceRecorder()
        val coordinator = ServiceFunctionExecutionCoordinator(
            evidenceRecorder = evidence,
            connectionSessionId = { "conn-1" },
            nowMs = { 42L },
            gatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.LIVE),
            expertModeActive = { true },
        )
        // Without explicit authorization, no confirmation is armed.
        assertEquals(
            ServiceFunctionConfirmation.Blocked(ServiceFunctionExecutionBlock.UNAUTHORIZED),
            coordinator.prepareConfirmation(action, explicitlyAuthorized = false),
        )
        assertEquals(ServiceFunctionConfirmation.Ready, coordinator.prepareConfirmation(action, explicitlyAuthorized = true))
        var sent = 0
        // The first send counts once and reports SentAndVerified, which yields Success and one
        // evidence event.
        val outcome = coordinator.executeConfirmed(action, { sent++; MutationResult.SentAndVerified(Unit) }, { true })
        assertEquals(ServiceFunctionExecutionOutcome.Success, outcome)
        val event = evidence.snapshot().single()
        // The callId is built from the generation and the function id: generation 7 and
        // "oil_reset" give "service-function:7:oil_reset".
        assertEquals("service-function:7:oil_reset", event.callId)
        assertEquals(DiagnosticEvidenceOutcome.SUCCESS, event.outcome)
        // The session id comes from the connectionSessionId lambda given to the constructor.
        assertEquals("conn-1", event.connectionSessionId)
        // The confirmation is single-use.
        assertEquals(
            ServiceFunctionExecutionOutcome.Blocked(ServiceFunctionExecutionBlock.NO_CONFIRMATION),
            coordinator.executeConfirmed(action, { sent++; MutationResult.SentAndVerified(Unit) }, { true }),
        )
        // A send that cannot be verified blocks every later run until a read-only check passes.
        coordinator.prepareConfirmation(action, explicitlyAuthorized = true)
        // The second send reports SentButUnverified, so the coordinator leaves the verification
        // block set.
        coordinator.executeConfirmed(action, { sent++; MutationResult.SentButUnverified("timeout") }, { true })
        assertEquals(
            ServiceFunctionConfirmation.Blocked(ServiceFunctionExecutionBlock.VERIFICATION_REQUIRED),
            coordinator.prepareConfirmation(action, explicitlyAuthorized = true),
        )
        // A read-only check that returns true clears the block, and prepareConfirmation is Ready
        // again.
        assertEquals(ServiceFunctionVerificationOutcome.Verified, coordinator.verifyAfterReconnect { true })
        assertEquals(ServiceFunctionConfirmation.Ready, coordinator.prepareConfirmation(action, explicitlyAuthorized = true))
        // Two sends ran: the verified one and the unverified one. The call refused with
        // NO_CONFIRMATION never invoked its lambda.
        assertEquals(2, sent)
    }
}
