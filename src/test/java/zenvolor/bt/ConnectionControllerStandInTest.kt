package zenvolor.bt

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.ExclusiveSessionBlock
import zenvolor.diagnostic.MutationResult
import zenvolor.obd.Mode04ClearResult
import zenvolor.obd.PidCatalogLoader
import zenvolor.probeAdapterTransport

/**
 * The connection pipeline against the ELM327 stand-in (its endpoint saved as the custom Wi-Fi
 * endpoint): connect through the controller, stored codes and VIN read at session start, live
 * PIDs polled, codes cleared on a borrow, then disconnect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class ConnectionControllerStandInTest {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
        PidCatalogLoader.reset()
    }

    @Test
    fun connectPollsReadsClearsAndDisconnects() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        PidCatalogLoader.init(context)
        Elm327StandIn(vin = "WP0ZZZ99ZTS392124", storedCodes = listOf("P0301")).use { adapter ->
            adapter.rpm = 1726
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            val repository = ConnectionStateRepository(scope)
            val controller = ConnectionController(repository)

            controller.requestConnect(candidate.sessionKey()) { WifiTcpTransport.connect(context, candidate) }
            assertEquals(listOf("P0301"), repository.dtcCodes.value)
            assertEquals("WP0ZZZ99ZTS392124", repository.vin.value)
            val live = withTimeout(15_000) { repository.liveValues.first { "010C" in it } }
            assertEquals(1726.0, live.getValue("010C").toDouble(), 0.5)
            assertEquals(ConnectionState.Polling, repository.state.value)

            val cleared = repository.withPollingPaused(ExclusiveSessionBlock({ it.clearAndVerify() }, repository))
            assertEquals(MutationResult.SentAndVerified(Mode04ClearResult.Cleared), (cleared as BorrowResult.Success).value)
            assertTrue(adapter.storedCodes().isEmpty())

            controller.requestDisconnect()
            assertEquals(ConnectionState.Disconnected, repository.state.value)
            assertTrue(repository.liveValues.value.isEmpty())
            assertEquals(BorrowResult.Unavailable, repository.withPollingPaused { it })
        }
    }

    @Test
    fun standaloneTestProbesAdapterAndVehicle() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Elm327StandIn().use { adapter ->
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            val repository = ConnectionStateRepository(scope)
            val result = ConnectionController(repository).requestTest(
                candidate.sessionKey(),
                standaloneFactory = { WifiTcpTransport.connect(context, candidate) },
                probe = ::probeAdapterTransport,
            )
            assertTrue(result.userMessage, result.success)
            assertEquals(ConnectionState.Disconnected, repository.state.value)
        }
    }
}
