/*
 * Both tests run on the process-wide ConnectionRepositoryHolder, so each ends disconnected to
 * leave the shared repository and controller clean for the next, and the PID catalog loader is
 * reset after each. The main test connects twice to the same Elm327StandIn, blanking its VIN
 * between sessions to check that the second session's vehicle data comes only from the second car.
 * The picker test passes mutable Compose state, as a screen would, and expects the probe to leave
 * no session open.
 */
package zenvolor.bt

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.ExclusiveSessionBlock
import zenvolor.LoopbackWifiProbes
import zenvolor.connectSelectedAdapter
import zenvolor.diagnostic.MutationResult
import zenvolor.obd.Mode04ClearResult
import zenvolor.obd.PidCatalogLoader
import zenvolor.runTestCandidate

/**
 * The connection pipeline as ZenvoLorApplication sets it up (ConnectionRepositoryHolder), against
 * the ELM327 stand-in saved as the custom Wi-Fi endpoint: connect through the holder's controller,
 * stored codes and VIN read at session start, live PIDs polled, codes cleared on a borrow, then
 * disconnect; and the picker's adapter test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConnectionControllerStandInTest {
    @get:Rule
    val loopbackOnly = LoopbackWifiProbes()

    @After
    fun tearDown() {
        PidCatalogLoader.reset()
    }

    @Test
    fun connectPollsReadsClearsAndDisconnects() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The VIN and stored code given here are what the session reads at its start.
        Elm327StandIn(vin = "WP0ZZZ99ZTS392124", storedCodes = listOf("P0301")).use { adapter ->
            adapter.rpm = 1726
            // The endpoint is saved first, then resolved into the candidate a picker would offer;
            // !! fails the test if resolve returns null.
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            val repository = ConnectionRepositoryHolder.repository
            val controller = ConnectionRepositoryHolder.controller

            // The stored codes and VIN are asserted right after this call returns, so the session
            // start has read both by then.
            connectSelectedAdapter(controller, candidate, { _, _ -> null }, context, AdapterTransportRegistry.default)
            assertEquals(listOf("P0301"), repository.dtcCodes.value)
            assertEquals("WP0ZZZ99ZTS392124", repository.vin.value)
            // Live values come from polling, so the test waits up to 15 seconds for the first map
            // that holds PID 010C.
            val live = withTimeout(15_000) { repository.liveValues.first { "010C" in it } }
            // The adapter was set to 1726 rpm; a tolerance of 0.5 allows for conversion of the
            // reading.
            assertEquals(1726.0, live.getValue("010C").toDouble(), 0.5)
            assertEquals(ConnectionState.Polling, repository.state.value)

            // The clear runs inside withPollingPaused and its outcome comes back wrapped in a
            // BorrowResult, unwrapped by the cast below.
            val cleared = repository.withPollingPaused(ExclusiveSessionBlock({ it.clearAndVerify() }, repository))
            assertEquals(MutationResult.SentAndVerified(Mode04ClearResult.Cleared), (cleared as BorrowResult.Success).value)
            // Checked on the adapter itself, so the clear reached the adapter and not only the
            // repository.
            assertTrue(adapter.storedCodes().isEmpty())

            controller.requestDisconnect()
            assertEquals(ConnectionState.Disconnected, repository.state.value)
            assertTrue(repository.liveValues.value.isEmpty())
            // With no session open, borrowing gives Unavailable.
            assertEquals(BorrowResult.Unavailable, repository.withPollingPaused { it })

            // The next car gives no VIN: the first car's VIN and key are not carried into its session.
            adapter.vin = ""
            connectSelectedAdapter(controller, candidate, { _, _ -> null }, context, AdapterTransportRegistry.default)
            // The empty VIN shows as an empty string and the vehicle key as null, not the first
            // car's values.
            assertEquals("", repository.vin.value)
            assertEquals(null, repository.vehicleKey.value)
            controller.requestDisconnect()
        }
    }

    @Test
    fun pickerTestProbesAdapterAndVehicle() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Elm327StandIn().use { adapter ->
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            // The picker's rows and banner are Compose state; runTestCandidate writes the probe
            // result into the row and its message into the banner.
            val rows = mutableStateOf(listOf(candidate))
            val banner = mutableStateOf("")
            runTestCandidate(ConnectionRepositoryHolder.controller, candidate, AdapterTransportRegistry.default, context, rows, banner)
            // The banner is the assertion message, so a failed probe prints its text.
            assertTrue(banner.value, rows.value.single().lastProbe!!.success)
            assertEquals(ConnectionState.Disconnected, ConnectionRepositoryHolder.repository.state.value)
        }
    }
}
