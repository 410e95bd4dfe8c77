package zenvolor

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.welrivex.dashobd.logging.DtcSnapshot
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.bt.ConnectionController
import zenvolor.bt.ConnectionStateRepository
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey
import zenvolor.diagnostic.ClearCodesEventRecorder
import zenvolor.diagnostic.ClearCodesOutcome
import zenvolor.diagnostic.ClearFailureReason
import zenvolor.diagnostic.EvidenceFailureReason
import zenvolor.obd.PidCatalogLoader
import zenvolor.obd.SignalFreshness
import zenvolor.safety.MovementGate

/**
 * runClearCodes / retryClearCodesEvidence on a live session with the ELM327 stand-in: a moving
 * vehicle (fresh speed) blocks the clear before Mode 04 is sent; a record that failed to save is
 * saved on retry without a second Mode 04.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class ClearCodesStandInTest {
    /**
     * SupervisorJob stops one failed child from cancelling its siblings. tearDown cancels the
     * whole scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val identity = VehicleIdentityState(vin = null, detectedYear = null, detectedMake = null, selectedProfile = null)
    private val profile = VehicleProfile("generic_obd2", "Generic OBD-II", "Generic")

    /**
     * session initialises PidCatalogLoader, so it is reset here to leave no catalog loaded for the
     * next test.
     */
    @After
    fun tearDown() {
        scope.cancel()
        PidCatalogLoader.reset()
    }

    /**
     * The fresh map is captured once after the wait. The other state holders are built from the
     * repository each time the clear function runs.
     */
    private fun session(adapter: Elm327StandIn, block: suspend (ConnectionStateRepository, suspend (ClearCodesEventRecorder) -> ClearCodesOutcome) -> Unit) = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        PidCatalogLoader.init(context)
        WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
        val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
        val repository = ConnectionStateRepository(scope)
        val controller = ConnectionController(repository)
        controller.requestConnect(candidate.sessionKey()) { WifiTcpTransport.connect(context, candidate) }
        // The dashboard's fresh values: live values whose samples are FRESH (as ClearCodesHost derives them).
        val fresh = withTimeout(15_000) {
            // 010D is the OBD-II vehicle speed PID. Polling every 50 ms until its sample is FRESH
            // means the clear sees a current speed, or the 15-second timeout fails the test.
            while (repository.liveSamples.value["010D"]?.freshness != SignalFreshness.FRESH) delay(50)
            repository.liveValues.value.filterKeys { repository.liveSamples.value[it]?.freshness == SignalFreshness.FRESH }
        }
        block(repository) { recorder ->
            var outcome: ClearCodesOutcome? = null
            runClearCodes(
                { outcome = it }, recorder, repository, identity, profile, mutableStateOf(fresh),
                mutableStateOf(repository.liveValues.value), mutableStateOf(repository.adapterProfile.value!!), mutableStateOf(repository.dtcCodes.value),
            )
            // runClearCodes reports only through its callback. The non-null assertion relies on it
            // having reported before it returns.
            outcome!!
        }
        controller.requestDisconnect()
    }

    @Test
    fun movingVehicleBlocksTheClearBeforeMode04() = Elm327StandIn(storedCodes = listOf("P0301")).use { adapter ->
        adapter.speedKmh = 30
        session(adapter) { _, clear ->
            val outcome = clear(SnapshotClearCodesEventRecorder)
            assertEquals(ClearCodesOutcome.Failed(ClearFailureReason.OutcomeUnknown(MovementGate.blockedReason())), outcome)
            // The clear panel lists none of the codes read before as cleared.
            assertNull((clearStepForOutcome(outcome, DtcSnapshot(listOf("P0301"), emptyList(), emptyList())) as ClearFlowStep.ClearFailed).report)
            assertEquals(listOf("P0301"), adapter.storedCodes())
            assertTrue(adapter.received.none { it == "04" })
        }
    }

    @Test
    fun unsavedRecordIsSavedOnRetryWithoutASecondClear() = Elm327StandIn(storedCodes = listOf("P0301")).use { adapter ->
        var failing = true
        val recorder = object : ClearCodesEventRecorder {
            override fun record(before: zenvolor.snapshot.DiagnosticSnapshot, clearResult: zenvolor.obd.Mode04ClearResult, after: zenvolor.snapshot.DiagnosticSnapshot) {
                // While failing is true, check throws IllegalStateException with the message disk
                // full. The outcome carries that message as EventRecordingFailed.
                check(!failing) { "disk full" }
            }
        }
        session(adapter) { repository, clear ->
            val first = clear(recorder) as ClearCodesOutcome.CompletedWithoutEvidence
            assertEquals(EvidenceFailureReason.EventRecordingFailed("disk full"), first.reason)
            assertTrue(adapter.storedCodes().isEmpty())

            failing = false
            var retried: ClearCodesOutcome? = null
            retryClearCodesEvidence(
                first, { retried = it }, recorder, repository, identity, profile, mutableStateOf(emptyMap()),
                mutableStateOf(emptyMap()), mutableStateOf(repository.adapterProfile.value!!), mutableStateOf(emptyList()),
            )
            assertTrue(retried is ClearCodesOutcome.Success)
            assertEquals(1, adapter.received.count { it == "04" })
        }
    }
}
