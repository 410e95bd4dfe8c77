/*
 * Connects through ConnectionRepositoryHolder's controller, then builds ObdForegroundService by
 * hand from the intent the app started, since Robolectric records service starts without running
 * them. The test reads the STOP action from the service's foreground notification and polls the
 * cluster server's page over real HTTP until the RPM set on the adapter appears. It then replays
 * STOP's intent and the service start that follows it. The finally block disconnects, so a failed
 * assertion does not leave the shared repository connected.
 */
package zenvolor.bt

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zenvolor.cluster.ClusterServerHolder
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Job 28 from the app's start: a connection starts ObdForegroundService, whose notification
 * carries STOP and whose cluster server gets frames from the live values; STOP ends the
 * connection, then the service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ObdForegroundServiceTest {

    /**
     * Polls the application shadow until the deadline; each call takes an intent off the shadow,
     * so other services' starts are dropped and the first one naming ObdForegroundService is
     * returned.
     */
    private fun nextStartedService(app: Application, timeoutMs: Long = 10_000): Intent {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(app).nextStartedService?.let { if (it.component?.className == ObdForegroundService::class.java.name) return it }
            Thread.sleep(20)
        }
        throw AssertionError("ObdForegroundService was not started")
    }

    @Test
    fun connectionStartsTheServiceAndItsStopEndsConnectionAndService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Elm327StandIn().use { adapter ->
            adapter.rpm = 2345
            WifiTcpTransport.saveCustomEndpoint(app, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(app, adapter.endpoint)!!
            val repository = ConnectionRepositoryHolder.repository
            try {
                runBlocking { ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) { WifiTcpTransport.connect(app, candidate) } }
                // Start ids 1, 2 and 3 below follow the order of the starts delivered to this one
                // service instance.
                val service = Robolectric.buildService(ObdForegroundService::class.java, nextStartedService(app)).create().startCommand(0, 1)
                val notification = shadowOf(service.get()).lastForegroundNotification
                val stop = notification.actions.single { it.title.toString() == "STOP" }

                val server = ClusterServerHolder.serverOrNull()!!
                val page = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.activePort}/cluster.html")).build()
                val deadline = System.currentTimeMillis() + 15_000
                var body = ""
                // The page is fetched until it holds the RPM as JSON text or 15 seconds pass; a
                // failed request counts as an empty body and is retried.
                while (!body.contains("\"rpm\":2345.0") && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100)
                    body = runCatching { HttpClient.newHttpClient().send(page, HttpResponse.BodyHandlers.ofString()).body() }.getOrDefault("")
                }
                assertTrue(body, body.contains("\"rpm\":2345.0"))

                // STOP's PendingIntent is unwrapped to its saved intent and delivered as start 2;
                // handling it starts the service again, and that intent is delivered as start 3
                // before the state and stop-self are checked.
                service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
                service.withIntent(nextStartedService(app)).startCommand(0, 3)
                assertEquals(ConnectionState.Disconnected, repository.state.value)
                assertTrue(shadowOf(service.get()).isStoppedBySelf)
                service.destroy()
            } finally {
                runBlocking { ConnectionRepositoryHolder.controller.requestDisconnect() }
            }
        }
    }
}
