/*
 * Exercises Room DAOs and repositories on the database set up before each test by
 * AppDatabase.initForTest and closed after it. The tests cover unsupported-sensor commands kept
 * per vehicle and locally saved issue reports listed oldest first. They also cover refusal of a
 * second save under a stored report ID. The last test shows a garage slot write that a failing
 * check inside saveChecked undoes.
 */
package zenvolor.db

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlinx.serialization.json.Json
import org.junit.Assert.assertNull
import zenvolor.domain.NormalizedSignal
import zenvolor.garage.GarageSlot
import zenvolor.garage.VehicleSnapshot
import zenvolor.report.IssueType
import zenvolor.report.ReportIssuePackage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        AppDatabase.initForTest(ApplicationProvider.getApplicationContext())
        db = AppDatabase.getDb()
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun unsupportedSensorsAreKeptPerVehicleUntilRestoredOrCleared() = runBlocking {
        val repo = UnsupportedSensorRepository(db.unsupportedSensorDao())
        val dao = db.unsupportedSensorDao()
        repo.markNoData("car-a", "010C")
        // The duplicate mark still leaves one 010C for car-a, as the list below shows.
        repo.markNoData("car-a", "010C")
        repo.markNoData("car-a", "0146")
        repo.markNoData("car-b", "010C")
        // sortedDescending removes any reliance on the DAO's order. "0146" sorts above "010C"
        // because the third characters differ, '4' against '0'.
        assertEquals(listOf("0146", "010C"), dao.getCommands("car-a").sortedDescending())

        // A restore affects only the named vehicle; car-b keeps its own 010C.
        repo.restore("car-a", "010C")
        assertEquals(listOf("0146"), dao.getCommands("car-a"))
        assertEquals(listOf("010C"), dao.getCommands("car-b"))

        // clearAll empties car-a's list and leaves car-b's list as it was.
        repo.clearAll("car-a")
        assertTrue(dao.getCommands("car-a").isEmpty())
        assertEquals(listOf("010C"), dao.getCommands("car-b"))
    }

    @Test
    fun savedReportRoundTripsThroughRoomAsSavedLocally() {
        val repo = RoomReportIssueRepository(db.reportIssueDao())
        val saved = repo.saveLocally(
            ReportIssuePackage(
                reportId = "r1",
                timestampMs = 1_000L,
                appVersion = "0.9",
                issueType = IssueType.CODE_READING_ISSUE,
                userDescription = "P0301 not shown",
                includesDiagnosticPackage = true,
                supportedSignals = listOf(NormalizedSignal.ENGINE_RPM),
                currentSignalValues = mapOf(NormalizedSignal.ENGINE_RPM to "800"),
                recentDtcs = listOf("P0301"),
                milOn = true,
            )
        )
        assertTrue(saved.isSavedLocally)
        assertEquals(listOf(saved), repo.getLocalReports())
        // Oldest first; a second save under a stored key fails and keeps the stored report.
        val older = repo.saveLocally(saved.copy(reportId = "r0", timestampMs = 500L))
        // This reuses reportId r1, so the save throws and the stored description stays unchanged.
        assertTrue(runCatching { repo.saveLocally(saved.copy(userDescription = "changed")) }.isFailure)
        assertEquals(listOf(older, saved), repo.getLocalReports())

        repo.deleteReport("r0")
        repo.deleteReport("r1")
        assertTrue(repo.getLocalReports().isEmpty())
    }

    @Test
    fun garageSlotSaveIsRolledBackWhenTheRequestGoesStaleDuringTheWrite() = runBlocking {
        val dao = db.garageSlotDao()
        val vehicle = VehicleSnapshot(year = "2015", make = "Ford", model = "F-150", vin = "1FTEW1EF5FFA12345")
        val json = Json.encodeToString(VehicleSnapshot.serializer(), vehicle)
        // A check that does nothing lets the slot be written.
        dao.saveChecked(GarageSlot(1, "Truck", json, 1_000L)) {}
        assertEquals(vehicle, Json.decodeFromString(VehicleSnapshot.serializer(), dao.get(1)!!.snapshotJson))

        var checks = 0
        // The check throws on its second call. A failure here shows the check is called more than
        // once during the write, with a later call able to fail.
        val stale = runCatching {
            dao.saveChecked(GarageSlot(2, "Stale", json, 2_000L)) { if (++checks == 2) error("superseded") }
        }
        assertTrue(stale.isFailure)
        // Slot 2 is absent after the failure, so nothing from the failed write stayed in the
        // table.
        assertNull(dao.get(2))
        // Slot 1 from the first save is the only row left.
        assertEquals(listOf(1), dao.getAll().map { it.slotIndex })
    }
}
