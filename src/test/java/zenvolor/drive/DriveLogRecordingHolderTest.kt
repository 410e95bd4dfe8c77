/*
 * Starts a PLUS drive log through `DriveLogRecordingHolder` and checks the live-poll demands it
 * publishes, then discards the log and checks that they are withdrawn. `initRecorder` must run
 * before `start`.
 */
package zenvolor.drive

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import zenvolor.bt.LivePidDemand
import zenvolor.bt.LivePidDemandSource
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.obd.PidCommand
import zenvolor.obd.PollTier

/** Starting a drive log publishes its PIDs as live-poll demands; discarding it withdraws them. */
class DriveLogRecordingHolderTest {

    @Test
    fun startPublishesLoggingDemandsAndDiscardClearsThem() {
        val dir = Files.createTempDirectory("drive-holder").toFile()
        DriveLogRecordingHolder.initRecorder(
            DriveLogRecorder(driveLogsDir = dir, gatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.PLUS)),
        )
        // extraPids repeats 010D and adds an entry that is not a PID, to test de-duplication and
        // filtering.
        val config = DriveLogStartConfig(
            vehicle = DriveLogVehicleSnapshot(vin = "WP0ZZZ99ZTS392124", make = "Porsche"),
            visiblePids = listOf("010C", "010D"),
            extraPids = listOf("010D", "not-a-pid"),
        )

        assertTrue(DriveLogRecordingHolder.start(config))
        // The expected set is just two demands, 010C and 010D, each at MEDIUM tier from DRIVE_LOG.
        // The repeated 010D counts once, and the invalid entry adds nothing.
        assertEquals(
            setOf("010C", "010D").map {
                LivePidDemand(PidCommand.from(it), PollTier.MEDIUM, LivePidDemandSource.DRIVE_LOG)
            }.toSet(),
            DriveLogRecordingHolder.loggingDemands.value,
        )

        // Discarding the log empties the published demands, so live polling no longer includes the
        // log's PIDs.
        DriveLogRecordingHolder.discard("test")
        assertTrue(DriveLogRecordingHolder.loggingDemands.value.isEmpty())
        dir.deleteRecursively()
    }
}
