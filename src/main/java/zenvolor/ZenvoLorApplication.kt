/*
 * Runs process-wide startup once, in a fixed order. First come the optional debug telemetry
 * factory, the account runtime, the legacy preference cleanup and the crash handler. The database
 * is set up next, because the repository holders and the connection repository are wired to it. A
 * drive-log recorder is then registered, and two jobs are launched on a background scope: recovery
 * of interrupted recordings and the vehicle identity backfill. The backfill reports its outcome to
 * IdentityInitGate. The scope uses a SupervisorJob, so one failed launch does not cancel the
 * others.
 */
package zenvolor

import android.app.Application
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.db.AppDatabase
import zenvolor.db.RepeatableUnsupportedRepositoryHolder
import zenvolor.drive.DriveLogRecorder
import zenvolor.drive.DriveLogRecordingHolder
import zenvolor.entitlement.LegacyPremiumPreferencesCleaner
import zenvolor.report.DiagnosticEventLog
import zenvolor.telemetry.InternalPilotConfig
import zenvolor.telemetry.TelemetryRuntimeHolder
import zenvolor.vehicle.GarageProfileBackfill
import zenvolor.vehicle.IdentityInitGate
import zenvolor.vehicle.VehicleProfileRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class ZenvoLorApplication : Application() {

    // Application-scoped coroutine scope for one-time initialization work
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()

        // A debug factory is installed only when fromBuild returns a config. Otherwise telemetry
        // keeps its default setup.
        InternalPilotConfig.fromBuild()?.let { config ->
            TelemetryRuntimeHolder.installDebugFactory { context -> config.runtime(context) }
        }
        // Must run before the recorder below is built, because the recorder reads the gatekeeper
        // from this runtime at construction.
        AccountRuntimeHolder.initialize(this)
        LegacyPremiumPreferencesCleaner.from(this).clean()
        DiagnosticEventLog.installCrashHandler(this)

        // Initialize database singleton
        AppDatabase.init(this)

        // Wire repository holders to the initialized database
        RepeatableUnsupportedRepositoryHolder.init()

        // Wire connection repository holder
        ConnectionRepositoryHolder.init(this)

        // Initialize DriveLogRecordingHolder with a DriveLogRecorder
        val driveLogsDir = File(getExternalFilesDir(null) ?: filesDir, "drive_logs")
        // Logs go in a drive_logs folder under external app storage, or under internal storage
        // when getExternalFilesDir returns null.
        val recorder = DriveLogRecorder(
            driveLogsDir = driveLogsDir,
            gatekeeper = AccountRuntimeHolder.gatekeeperOrFree()
        )
        DriveLogRecordingHolder.initRecorder(recorder)

        // Recover drive recording sessions interrupted in a previous run
        appScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher at the same time as the rest of onCreate, so recovery may
            // still be running after startup returns.
            recorder.recoverInterruptedSessions()
        }
        ConnectionRepositoryHolder.bindNormalizedSamples(appScope)

        startVehicleIdentityBackfill()

        DiagnosticEventLog.record("app", "Application started", "0.9.0.197")
    }

    private fun startVehicleIdentityBackfill() {
        // The database is fetched on the calling thread before the launch, so AppDatabase.init
        // must already have run.
        val db = AppDatabase.getDb()
        appScope.launch {
            runVehicleIdentityBackfill(db)
        }
    }

    companion object {
        /**
         * Every failure ends in onFailure: an exception while building or running the backfill, or
         * a failedSlots count above zero. For example, failedSlots of 2 makes check throw
         * IllegalStateException with "...failed for 2 garage slot(s)", which records a typed
         * failure and marks the gate failed. The gate is marked either ready or failed, never
         * both.
         */
        internal suspend fun runVehicleIdentityBackfill(db: AppDatabase) {
            runCatching {
                val backfill = GarageProfileBackfill(
                    db = db,
                    slots = db.garageSlotDao(),
                    profiles = VehicleProfileRepository(db.vehicleProfileDao()),
                    profileDao = db.vehicleProfileDao(),
                    events = db.identityIntegrityEventDao()
                )
                val result = backfill.run()
                check(result.failedSlots == 0) {
                    "Vehicle identity backfill failed for ${result.failedSlots} garage slot(s)"
                }
            }.onSuccess {
                IdentityInitGate.markReady()
            }.onFailure { error ->
                DiagnosticEventLog.recordTypedFailure(4, 2, 1)
                IdentityInitGate.markFailed(error)
            }
        }
    }
}
