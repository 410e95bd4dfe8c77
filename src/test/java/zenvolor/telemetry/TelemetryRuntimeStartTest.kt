/*
 * Two Robolectric checks on telemetry start-up. Binding the runtime with a new connection-state
 * repository returns null here. A normalised RPM sample becomes a collector signal only when its
 * unit matches the catalog entry.
 */
package zenvolor.telemetry

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.bt.ConnectionStateRepository
import zenvolor.bt.NormalizedPidSample
import zenvolor.obd.PidCommand

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class TelemetryRuntimeStartTest {
    /**
     * Public reporting needs the reviewed collector registry (pinned SHA-256); without it the
     * binding MainActivity asks for is never made, so no consent, upload or deletion is sent.
     */
    @Test
    fun publicTelemetryDoesNotStartWithoutTheReviewedRegistry() {
        // The Unconfined dispatcher runs the repository's coroutines on the calling thread, so no
        // extra threads are needed.
        val repository = ConnectionStateRepository(CoroutineScope(Dispatchers.Unconfined))
        assertNull(TelemetryRuntimeHolder.bind(ApplicationProvider.getApplicationContext(), repository))
    }

    @Test
    fun liveSampleSignalUsesTheReviewedCatalogEntry() {
        fun sample(unit: String) = NormalizedPidSample(7, 1, 0, 0, PidCommand.from("010C"), "RPM", 850.0, unit, "mode01")
        val signal = LivePidCollectors.observed(sample("rpm"), "module", 170, 100, 150)!!
        // With these inputs the signal has id 12, unit id 1, an age of 20 ms, index 7 and quality
        // "valid".
        assertEquals(listOf(12, 1, 20L, 7L, "valid"), listOf(signal.signalId, signal.unitId, signal.sampleAgeMs, signal.sampleIndex, signal.quality))
        // The same sample with unit km/h yields no signal.
        assertNull(LivePidCollectors.observed(sample("km/h"), "module", 170, 100, 150))
    }
}
