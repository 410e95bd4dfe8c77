/*
 * Checks that LikelyFixService turns a DTC occurrence record into a recommendation, gated by a
 * DefaultFeatureGatekeeper built for a given tier. Two tests store results in a Room-backed
 * reasoning database that sits on a test AppDatabase. That database is created before each test
 * and closed after it. The third test needs only the confidence level, so it uses an in-memory
 * database. Stored history is read back through ReasoningAnalysisHost, keyed by vehicle profile
 * id.
 */
package zenvolor.reasoning

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.db.AppDatabase
import zenvolor.db.RoomReasoningDatabase
import zenvolor.domain.ConfidenceLevel
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.ZenvoLorTier

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LikelyFixServiceTest {
    /**
     * Replaced in every setUp and closed in tearDown, so no test sees another's rows.
     */
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        AppDatabase.initForTest(ApplicationProvider.getApplicationContext())
        db = AppDatabase.getDb()
    }

    @After
    fun tearDown() = db.close()

    /**
     * Only occurrenceCount varies; vehicleProfileId is always car-1, the id that readHistory
     * queries below.
     */
    private fun occurrence(count: Int) = DtcOccurrenceRecord(
        dtcCode = "P0301",
        firstSeenAt = 1_000L,
        lastSeenAt = 2_000L,
        occurrenceCount = count,
        sessionIds = listOf("s1", "s2"),
        wasClearedAndReturned = true,
        vehicleProfileId = "car-1",
    )

    @Test
    fun liveTierGeneratesAndStoresRecommendationInRoom() {
        val gate = DefaultFeatureGatekeeper(ZenvoLorTier.LIVE)
        val service = LikelyFixService(gate, RoomReasoningDatabase(db, gate))

        // The cast throws if the service returns any other result type, which fails the test.
        val result = service.generateRecommendation(occurrence(5)) as LikelyFixResult.Generated
        assertEquals(ConfidenceLevel.HIGH, result.recommendation.confidence)
        assertEquals("Code returned after clearing", result.recommendation.observedPattern)

        val history = ReasoningAnalysisHost.readHistory(service, "car-1")
        // When read back, the stored pattern carries a "Stored historical: " prefix, while the
        // generated recommendation above holds the bare text.
        assertEquals(listOf("Stored historical: Code returned after clearing"), history.map { it.observedPattern })
        assertEquals("P0301", history.single().dtcCode)
    }

    @Test
    fun tierBelowLiveIsBlockedAndStoresNothing() {
        val gate = DefaultFeatureGatekeeper(ZenvoLorTier.PLUS)
        val service = LikelyFixService(gate, RoomReasoningDatabase(db, gate))
        assertEquals(LikelyFixResult.Blocked, service.generateRecommendation(occurrence(3)))
        // A blocked request stores nothing, so the history for car-1 stays empty.
        assertTrue(ReasoningAnalysisHost.readHistory(service, "car-1").isEmpty())
    }

    @Test
    fun confidenceFollowsOccurrenceCount() {
        val gate = DefaultFeatureGatekeeper(ZenvoLorTier.LIVE)
        val service = LikelyFixService(gate, InMemoryReasoningDatabase(gate))
        val levels = listOf(2, 3, 4, 5).map {
            (service.generateRecommendation(occurrence(it)) as LikelyFixResult.Generated).recommendation.confidence
        }
        // Traced case by case: a count of 2 gives LOW, 3 and 4 give MEDIUM, and 5 gives HIGH;
        // other counts are not exercised here.
        assertEquals(listOf(ConfidenceLevel.LOW, ConfidenceLevel.MEDIUM, ConfidenceLevel.MEDIUM, ConfidenceLevel.HIGH), levels)
    }
}
