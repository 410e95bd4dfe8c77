/*
 * Runs a `DriveLogRecorder` with a fixed clock and the UTC zone from start through one sample, one
 * raw exchange and finish, then opens the resulting zip. The session returned by `start` takes
 * samples until `finish`, which writes the archive, clears the staging directory and refuses later
 * samples. A FREE gatekeeper makes `start` return Blocked before any directory is created.
 */
package zenvolor.drive

import java.io.File
import java.nio.file.Files
import java.time.ZoneOffset
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.ZenvoLorTier

/** A drive log records samples and evidence, then stop archives it; a FREE account cannot start one. */
class DriveLogRecorderTest {

    @Test
    fun recordsSamplesAndStopWritesArchive() {
        val dir = Files.createTempDirectory("drive-logs").toFile()
        val recorder = DriveLogRecorder(
            driveLogsDir = dir,
            zoneId = ZoneOffset.UTC,
            nowMs = { 1_000L },
            gatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.PLUS),
        )
        val config = DriveLogStartConfig(
            vehicle = DriveLogVehicleSnapshot(vin = "WP0ZZZ99ZTS392124", make = "Porsche"),
            visiblePids = listOf("010C", "010D"),
        )
        // The cast throws if the PLUS gatekeeper did not complete the start, which fails the test.
        val session = (recorder.start(config) as CommercialActionResult.Completed).value

        // recordSample returns true when the session accepts the sample.
        assertTrue(session.recordSample(DriveLogSample(2_000L, listOf(DriveLogSampleValue("010C", "RPM", 1726.0, "rpm")))))
        session.recordRawLive(DriveLogRawExchange(timestampMs = 2_000L, request = "010C", response = "41 0C 1A F8", success = true, source = "elm"))
        val saved = session.finish(DriveLogFinishInfo(endedAtMs = 5_000L, endedReason = "manual", postScanStatus = "not_attempted"))

        // The time part comes from nowMs (1_000 ms in UTC gives 000001), not from endedAtMs of
        // 5_000. The name ends with the VIN's last eight characters, TS392124.
        assertEquals("zenvolor-drive-19700101-000001-TS392124.zip", saved.file.name)
        ZipFile(saved.file).use { zip ->
            assertEquals("manifest.json", zip.entries().nextElement().name)
            val csv = zip.getInputStream(zip.getEntry("samples.csv")).bufferedReader().readText()
            // The CSV row carries timestamp, command, name, value and unit, then a mode01 field.
            assertTrue(csv.contains("2000,010C,RPM,1726.0,rpm,mode01"))
            val coverage = zip.getInputStream(zip.getEntry("sensor_coverage.ndjson")).bufferedReader().readLines()
            // 010C received a sample, so it is observed; 010D was visible but never sampled, so it
            // is not_observed.
            assertTrue(coverage.any { it.contains("\"command\":\"010C\"") && it.contains("\"status\":\"observed\"") })
            assertTrue(coverage.any { it.contains("\"command\":\"010D\"") && it.contains("\"status\":\"not_observed\"") })
        }
        // Stop leaves nothing staged, and later samples are refused.
        assertFalse(File(dir, ".sessions").listFiles().orEmpty().any { it.isDirectory })
        assertFalse(session.recordSample(DriveLogSample(6_000L, emptyList())))

        // A FREE recorder is refused, and the directory it was given is never created.
        val free = DriveLogRecorder(driveLogsDir = File(dir, "free"), gatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE))
        assertTrue(free.start(config) is CommercialActionResult.Blocked)
        assertFalse(File(dir, "free").exists())
        dir.deleteRecursively()
    }
}
