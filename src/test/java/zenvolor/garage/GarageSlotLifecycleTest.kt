/*
 * Checks GarageSlotLifecycleHost directly against the test database, with the tier fixed by a
 * DefaultFeatureGatekeeper instead of the account. host() first runs the identity backfill over
 * the slots and marks IdentityInitGate ready, and only then builds the repository and host. PLUS
 * may save, rename, duplicate, activate and delete; FREE keeps only slot 1.
 */
package zenvolor.garage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.db.AppDatabase
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.vehicle.GarageProfileBackfill
import zenvolor.vehicle.IdentityInitGate
import zenvolor.vehicle.VehicleProfileRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GarageSlotLifecycleTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance per test, so each test initializes and then closes its own
     * database.
     */
    private val db = AppDatabase.run { initForTest(context); getDb() }

    @After
    fun tearDown() = db.close()

    private fun host(tier: ZenvoLorTier): Pair<GarageRepository, GarageSlotLifecycleHost> {
        // As at app start: the identity backfill runs over the slots, then garage access opens.
        val profiles = VehicleProfileRepository(db.vehicleProfileDao())
        runBlocking { GarageProfileBackfill(db, db.garageSlotDao(), profiles, db.vehicleProfileDao(), db.identityIntegrityEventDao()).run() }
        IdentityInitGate.markReady()
        val gatekeeper = DefaultFeatureGatekeeper(tier)
        val repository = GarageRepository(db.garageSlotDao(), context, gatekeeper = gatekeeper)
        return repository to GarageSlotLifecycleHost(repository, gatekeeper)
    }

    @Test
    fun slotsAreSavedRenamedDuplicatedActivatedAndDeleted() = runBlocking {
        // The test grants PLUS itself; the app's own account stays FREE.
        val (repository, host) = host(ZenvoLorTier.PLUS)
        assertTrue(host.saveCurrentConfig(1))
        // Surrounding spaces are trimmed, so the stored name is Daily.
        assertTrue(host.rename(1, "  Daily  "))
        assertEquals("Daily", repository.loadSlot(1)!!.name)
        assertTrue(host.duplicate(1, 2))
        assertEquals(repository.loadSlot(1)!!.snapshotJson, repository.loadSlot(2)!!.snapshotJson)
        assertTrue(host.activate(2))
        assertEquals(2, repository.activeSlotIndex)
        // Deleting the active slot 2 moves the active index back to 1, in both the host's state
        // and the repository.
        assertTrue(host.delete(2))
        assertNull(repository.loadSlot(2))
        assertEquals(1, host.activeSlotIndex.value)
        assertEquals(1, repository.activeSlotIndex)
    }

    @Test
    fun freeTierKeepsOnlyItsFirstSlot() = runBlocking {
        val (repository, host) = host(ZenvoLorTier.FREE)
        assertTrue(host.saveCurrentConfig(1))
        // For FREE, slot 2 is refused by save and by duplicate, and activating slot 3 is refused
        // too.
        assertFalse(host.saveCurrentConfig(2))
        assertFalse(host.duplicate(1, 2))
        assertFalse(host.activate(3))
        assertNull(repository.loadSlot(2))
    }
}
