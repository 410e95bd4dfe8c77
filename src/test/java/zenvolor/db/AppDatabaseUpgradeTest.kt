/*
 * Checks that the app opens a database file written at any schema version from 1 to 7, upgrades it
 * to version 8 and keeps the report row stored in it. Each round builds that version's tables from
 * `schema` in a file beside the live one, inserts one report and stamps the version. It then
 * closes and clears the cached `AppDatabase` through reflection, deletes the live file and its
 * sidecars, and renames the built file into place. Next it runs `ZenvoLorApplication`'s attach and
 * onCreate by hand, as a fresh process start would, and reads the report back through
 * `AppDatabase.getDb`. All rounds share one context and one database path, so each round must
 * fully replace the previous round's file before the app starts.
 */
package zenvolor.db

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import zenvolor.ZenvoLorApplication

/** The app starts on the database file of every older version its migrations accept (1..7). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AppDatabaseUpgradeTest {
    /**
     * Twenty report columns shared by both shapes of report_issues; from version 5 the table
     * appends connectionReason after them.
     */
    private val report = "reportId TEXT NOT NULL PRIMARY KEY, timestampMs INTEGER NOT NULL, appVersion TEXT NOT NULL, " +
        "issueType TEXT NOT NULL, userDescription TEXT NOT NULL, includesDiagnosticPackage INTEGER NOT NULL, " +
        "vehicleCategory TEXT NOT NULL, vehicleDisplayName TEXT NOT NULL, detectedProtocol TEXT NOT NULL, " +
        "isMotorcycleBeta INTEGER NOT NULL, adapterDisplayName TEXT NOT NULL, adapterConnectionType TEXT NOT NULL, " +
        "adapterFirmware TEXT NOT NULL, supportedSignals TEXT NOT NULL, unsupportedSignals TEXT NOT NULL, " +
        "currentSignalValues TEXT NOT NULL, recentDtcs TEXT NOT NULL, milOn INTEGER NOT NULL, " +
        "recentConnectionErrors TEXT NOT NULL, isSavedLocally INTEGER NOT NULL"
    /**
     * Base long_term_log columns; from version 6 the table gains two sample counters after these.
     */
    private val longTermLog = "entryId TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, startedAt INTEGER NOT NULL, " +
        "endedAt INTEGER, signalSamples TEXT NOT NULL, activeDtcCodes TEXT NOT NULL, pendingDtcCodes TEXT NOT NULL, " +
        "milOn INTEGER NOT NULL, vehicleProfileId TEXT NOT NULL, adapterProfileId TEXT NOT NULL, isMotorcycleBeta INTEGER NOT NULL"

    /** Each table in the shape it has from the first to the last version of the range. */
    private val schema = listOf(
        1..4 to "CREATE TABLE report_issues ($report)",
        5..7 to "CREATE TABLE report_issues ($report, connectionReason TEXT NOT NULL)",
        1..5 to "CREATE TABLE long_term_log ($longTermLog)",
        6..7 to "CREATE TABLE long_term_log ($longTermLog, totalAcceptedSamples INTEGER NOT NULL, totalPrunedSamples INTEGER NOT NULL)",
        1..7 to "CREATE TABLE reasoning_entries (entryId TEXT NOT NULL PRIMARY KEY, dtcCode TEXT NOT NULL, " +
            "vehicleProfileId TEXT NOT NULL, occurrenceCount INTEGER NOT NULL, wasClearedAndReturned INTEGER NOT NULL, " +
            "relatedTrends TEXT NOT NULL, recommendation TEXT NOT NULL, createdAt INTEGER NOT NULL)",
        1..7 to "CREATE INDEX index_reasoning_entries_dtcCode_vehicleProfileId ON reasoning_entries (dtcCode, vehicleProfileId)",
        1..7 to "CREATE TABLE compatibility_records (recordId TEXT NOT NULL PRIMARY KEY, vehicleCategory TEXT NOT NULL, " +
            "connectorType TEXT NOT NULL, protocolFamily TEXT NOT NULL, adapterProfileId TEXT NOT NULL, " +
            "supportedSignalCount INTEGER NOT NULL, unsupportedSignalCount INTEGER NOT NULL, " +
            "isMotorcycleBeta INTEGER NOT NULL, confidence TEXT NOT NULL, recordedAt INTEGER NOT NULL)",
        2..7 to "CREATE TABLE garage_slots (slotIndex INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL, " +
            "snapshotJson TEXT NOT NULL, savedAt INTEGER NOT NULL)",
        3..7 to "CREATE TABLE unsupported_sensor (id TEXT NOT NULL PRIMARY KEY, vehicleKey TEXT NOT NULL, " +
            "command TEXT NOT NULL, confirmedAt INTEGER NOT NULL)",
        4..7 to "CREATE TABLE vehicle_profiles (profileId TEXT NOT NULL PRIMARY KEY, vin TEXT, " +
            "updatedAt INTEGER NOT NULL, profileJson TEXT NOT NULL)",
        4..7 to "CREATE TABLE vin_lookup_cache (cacheKey TEXT NOT NULL PRIMARY KEY, resultJson TEXT, " +
            "success INTEGER NOT NULL, fetchedAt INTEGER NOT NULL)",
        7..7 to "CREATE TABLE repeatable_unsupported (id TEXT NOT NULL PRIMARY KEY, surface TEXT NOT NULL, " +
            "vehicleKey TEXT NOT NULL, adapterProfileId TEXT NOT NULL, transportType TEXT NOT NULL, protocol TEXT NOT NULL, " +
            "command TEXT NOT NULL, moduleId TEXT, cause TEXT NOT NULL, definitive INTEGER NOT NULL DEFAULT 1, " +
            "reason TEXT NOT NULL, rawSample TEXT NOT NULL, firstSeenMs INTEGER NOT NULL, lastSeenMs INTEGER NOT NULL, " +
            "seenSessions INTEGER NOT NULL, lastSessionId TEXT NOT NULL, appVersion TEXT NOT NULL, " +
            "buildType TEXT NOT NULL, schemaVersion INTEGER NOT NULL DEFAULT 1)",
    )

    /**
     * One test covers every version in a loop, so a failure message carries the version through
     * the assertion text.
     */
    @Test
    fun appStartsOnEveryOlderDatabaseAndKeepsItsReports() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Versions 1 through 7 are the ones built here, and each must reach version 8.
        for (version in 1..7) {
            // A new process: the old database is written aside, then the previous round's database is
            // closed and forgotten and the file replaced (the previous start's background work may still reopen it).
            val file = context.getDatabasePath("zenvolor.db").apply { parentFile!!.mkdirs() }
            // The old file is built beside the live one, in the same directory, so the later
            // renameTo only changes the name and does not move data across file systems.
            val aside = File(file.parentFile, "old-$version.db")
            SQLiteDatabase.openOrCreateDatabase(aside, null).use { old ->
                schema.filter { version in it.first }.forEach { old.execSQL(it.second) }
                // From version 5 the value list gains one extra value, so it has 21 values to
                // match the 21 columns of that table shape; before that it has 20.
                old.execSQL(
                    "INSERT INTO report_issues VALUES ('r$version', 1000, '0.8', 'CONNECTION_ISSUE', 'kept', 0, '', '', " +
                        "'', 0, '', '', '', '[]', '[]', '{}', '[]', 0, '[]', ${if (version >= 5) "''," else ""} 1)"
                )
                // Stamps SQLite's user_version, which the app's open helper compares with 8 to
                // choose the upgrade steps to run.
                old.version = version
            }
            // The singleton field is private, so reflection opens it; the test needs to drop the
            // cached instance so the next start opens the new file.
            val instance = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
            (instance.get(null) as AppDatabase?)?.close()
            instance.set(null, null)
            // Deletes the previous database with its WAL, shared-memory and rollback journal
            // files, so no leftover journal is replayed onto the file renamed in next.
            listOf("", "-wal", "-shm", "-journal").forEach { File(file.path + it).delete() }
            // check throws if the rename fails, which stops the round before the app could open a
            // missing or stale file.
            check(aside.renameTo(file))

            // A new application object is attached to the test's base context through
            // Application's hidden attach method, so onCreate runs the app's real start path.
            ZenvoLorApplication().apply {
                ReflectionHelpers.callInstanceMethod<Unit>(Application::class.java, this, "attach",
                    ClassParameter.from(Context::class.java, context.baseContext))
            }.onCreate()

            // Asking for the writable database forces the open, which runs the upgrade.
            val db = AppDatabase.getDb().openHelper.writableDatabase
            assertEquals("version $version", 8, db.version)
            db.query("SELECT reportId, userDescription FROM report_issues").use {
                // The table holds the single inserted row; round 3, for example, must read back
                // "r3 kept".
                it.moveToFirst()
                assertEquals("version $version", "r$version kept", "${it.getString(0)} ${it.getString(1)}")
            }
        }
    }
}
