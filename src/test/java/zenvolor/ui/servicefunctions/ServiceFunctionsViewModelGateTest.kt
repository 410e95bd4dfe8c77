/*
 * Plain JUnit with no Robolectric or UI. The view model is built with a gatekeeper for a given
 * tier and a lambda for the expert-mode flag, so each gate can be tested alone. Each refusal is
 * read back as the last entry of the view model's execution log.
 */
package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.connection.TransportType
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.servicefunctions.CoverageStatus
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.servicefunctions.ServiceFunctionStep
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.ZenvoLorTier

/** The view model refuses service functions without PLUS or expert mode, and never runs an unconfirmed write. */
class ServiceFunctionsViewModelGateTest {
    /**
     * The fixture is a low-risk function with a single OBD mode 04 step and a logging requirement.
     */
    private val reset = ServiceFunction(
        id = "oil_reset", name = "Oil service reset", category = "MAINTENANCE_RESET", targetModuleId = "IC",
        riskLevel = "LOW", requirements = listOf("REPORT_LOGGING_REQUIRED"),
        steps = listOf(ServiceFunctionStep.SendObd("04")), confirmationText = "Reset?",
        coverageStatus = CoverageStatus.VERIFIED_ON_VEHICLE,
    )

    /**
     * Expert mode is a lambda, so it is read when the view model asks rather than fixed at
     * construction.
     */
    private fun model(tier: ZenvoLorTier, expert: Boolean) =
        ServiceFunctionsViewModel(gatekeeper = DefaultFeatureGatekeeper(tier), expertModeActive = { expert })

    @Test
    fun refusesWithoutPlusOrExpertModeAndWithoutConfirmation() = runBlocking {
        // FREE with expert mode on isolates the tier check.
        val free = model(ZenvoLorTier.FREE, expert = true)
        assertFalse(free.prepareExecutionRequest(listOf(reset)))
        assertEquals("FAILED: ZenvoLor Plus access is required to start a service function.", free.executionLog.value.last())

        // PLUS with expert mode off isolates the expert-mode check.
        val notExpert = model(ZenvoLorTier.PLUS, expert = false)
        assertFalse(notExpert.prepareExecutionRequest(listOf(reset)))
        assertEquals("FAILED: Expert Mode is required for this function. Enable it in Settings.", notExpert.executionLog.value.last())

        // Prepared but never confirmed: the write is refused before anything is dispatched.
        val expert = model(ZenvoLorTier.PLUS, expert = true)
        assertTrue(expert.prepareExecutionRequest(listOf(reset)))
        // A live state with durable logging active is passed alongside the adapter profile.
        val context = ServiceFunctionExecutionContext(
            null, AdapterCapabilityProfile(TransportType.WIFI, "ELM327", "wifi"), VehicleLiveState(durableLoggingActive = true),
        )
        // Execution waits on a confirmation that never comes, and returns this Blocked result
        // instead of dispatching the step.
        assertEquals(
            ServiceFunctionExecutionResult.Blocked("Confirm this service function before execution."),
            expert.executePreparedFunctionsAwaiting(listOf(reset), null, context),
        )
        // The whole log is compared: the successful prepare left no entry ahead of the failure.
        assertEquals(listOf("FAILED: Confirm this service function before execution."), expert.executionLog.value)
    }
}
