/*
 * Defines the Room database over ten entity tables, exposes ten abstract DAO accessors, and keeps
 * one process-wide instance in a companion object. init builds the instance lazily with
 * double-checked locking on a volatile field and registers seven migrations that carry an existing
 * file from schema 1 to 8 one version at a time. getDb throws until init or initForTest has run,
 * so every DAO use depends on that order. initForTest swaps in an in-memory database, closing any
 * earlier instance first.
 */
package zenvolor.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import zenvolor.compatibility.CompatibilityRecord
import zenvolor.garage.GarageSlot
import zenvolor.garage.GarageSlotDao
import zenvolor.vehicle.IdentityIntegrityEventDao
import zenvolor.vehicle.VehicleProfileDao
import zenvolor.vehicle.VehicleProfileEntity
import zenvolor.vehicle.VinLookupCacheDao
import zenvolor.vehicle.VinLookupCacheEntry
import zenvolor.logging.LongTermLogEntry
import zenvolor.reasoning.ReasoningEntry
import zenvolor.report.ReportIssuePackage

/**
 * Singleton holder ensuring Room.databaseBuilder is called at most once per
 * process.
 */
@Database(
    entities = [CompatibilityRecord::class, ReportIssuePackage::class, LongTermLogEntry::class, ReasoningEntry::class, UnsupportedSensorRecord::class, GarageSlot::class, VehicleProfileEntity::class, VinLookupCacheEntry::class, zenvolor.vehicle.IdentityIntegrityEvent::class, RepeatableUnsupportedRecord::class],
    version = 8,
    exportSchema = false,
)
/**
 * Room generates this class and each DAO accessor; an on-disk database older than version 8 opens
 * only if the chained migrations reach 8, since no destructive fallback is configured.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun compatibilityDao(): CompatibilityDao
    abstract fun longTermLogDao(): LongTermLogDao
    abstract fun reportIssueDao(): ReportIssueDao
    abstract fun unsupportedSensorDao(): UnsupportedSensorDao
    abstract fun garageSlotDao(): GarageSlotDao
    abstract fun vehicleProfileDao(): VehicleProfileDao
    abstract fun vinLookupCacheDao(): VinLookupCacheDao
    abstract fun identityIntegrityEventDao(): IdentityIntegrityEventDao
    abstract fun reasoningDao(): ReasoningDao
    abstract fun repeatableUnsupportedDao(): RepeatableUnsupportedDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Adds garage_slots with slotIndex as the primary key, so each slot index holds at most
         * one row; IF NOT EXISTS makes a rerun harmless.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS garage_slots (" +
                    "slotIndex INTEGER NOT NULL PRIMARY KEY, " +
                    "name TEXT NOT NULL, " +
                    "snapshotJson TEXT NOT NULL, " +
                    "savedAt INTEGER NOT NULL)"
                )
            }
        }

        /**
         * No later step alters unsupported_sensor, so these columns must still match the entity
         * Room validates against once migration to 8 finishes.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS unsupported_sensor (" +
                    "id TEXT NOT NULL PRIMARY KEY, " +
                    "vehicleKey TEXT NOT NULL, " +
                    "command TEXT NOT NULL, " +
                    "confirmedAt INTEGER NOT NULL)"
                )
            }
        }

        /**
         * Creates two tables in one step; vehicle_profiles gains identity columns later, in the 7
         * to 8 step.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS vehicle_profiles (" +
                    "profileId TEXT NOT NULL PRIMARY KEY, " +
                    "vin TEXT, " +
                    "updatedAt INTEGER NOT NULL, " +
                    "profileJson TEXT NOT NULL)"
                )
                // SQLite has no boolean type, so success is stored as INTEGER 0 or 1, and
                // resultJson may be null.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS vin_lookup_cache (" +
                    "cacheKey TEXT NOT NULL PRIMARY KEY, " +
                    "resultJson TEXT, " +
                    "success INTEGER NOT NULL, " +
                    "fetchedAt INTEGER NOT NULL)"
                )
            }
        }

        // 4 → 5: rebuild report_issues with an explicit column list.
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            // SQLite cannot redefine columns in place, so the table is renamed, recreated,
            // refilled and the old copy dropped, in exactly that order.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE report_issues RENAME TO report_issues_old")
                // connectionReason is the only column the copy below does not supply, so DEFAULT
                // '' fills it for every existing row; without it the NOT NULL constraint would
                // reject the insert.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS report_issues (" +
                    "reportId TEXT NOT NULL PRIMARY KEY, " +
                    "timestampMs INTEGER NOT NULL, " +
                    "appVersion TEXT NOT NULL, " +
                    "issueType TEXT NOT NULL, " +
                    "userDescription TEXT NOT NULL, " +
                    "includesDiagnosticPackage INTEGER NOT NULL, " +
                    "vehicleCategory TEXT NOT NULL, " +
                    "vehicleDisplayName TEXT NOT NULL, " +
                    "detectedProtocol TEXT NOT NULL, " +
                    "isMotorcycleBeta INTEGER NOT NULL, " +
                    "adapterDisplayName TEXT NOT NULL, " +
                    "adapterConnectionType TEXT NOT NULL, " +
                    "adapterFirmware TEXT NOT NULL, " +
                    "supportedSignals TEXT NOT NULL, " +
                    "unsupportedSignals TEXT NOT NULL, " +
                    "currentSignalValues TEXT NOT NULL, " +
                    "recentDtcs TEXT NOT NULL, " +
                    "milOn INTEGER NOT NULL, " +
                    "recentConnectionErrors TEXT NOT NULL, " +
                    "connectionReason TEXT NOT NULL DEFAULT '', " +
                    "isSavedLocally INTEGER NOT NULL)"
                )
                // Naming columns on both sides places values correctly whatever the old column
                // order is; the old table must contain every column named in the SELECT.
                db.execSQL(
                    "INSERT INTO report_issues " +
                    "(reportId, timestampMs, appVersion, issueType, userDescription, " +
                    "includesDiagnosticPackage, vehicleCategory, vehicleDisplayName, " +
                    "detectedProtocol, isMotorcycleBeta, adapterDisplayName, " +
                    "adapterConnectionType, adapterFirmware, supportedSignals, " +
                    "unsupportedSignals, currentSignalValues, recentDtcs, milOn, " +
                    "recentConnectionErrors, isSavedLocally) " +
                    "SELECT reportId, timestampMs, appVersion, issueType, userDescription, " +
                    "includesDiagnosticPackage, vehicleCategory, vehicleDisplayName, " +
                    "detectedProtocol, isMotorcycleBeta, adapterDisplayName, " +
                    "adapterConnectionType, adapterFirmware, supportedSignals, " +
                    "unsupportedSignals, currentSignalValues, recentDtcs, milOn, " +
                    "recentConnectionErrors, isSavedLocally FROM report_issues_old"
                )
                // The old table is dropped only after the copy, so its rows still exist if the
                // insert fails.
                db.execSQL("DROP TABLE report_issues_old")
            }
        }

        // 5 → 6: add totalAcceptedSamples and totalPrunedSamples to long_term_log
        internal val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            // SQLite refuses to add a NOT NULL column without a default, so DEFAULT 0 is required,
            // and existing rows read 0 for both counters.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE long_term_log ADD COLUMN totalAcceptedSamples INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE long_term_log ADD COLUMN totalPrunedSamples INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 6 → 7: create repeatable_unsupported table.
        internal val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            // Only definitive and schemaVersion have defaults (both 1), so inserts must supply
            // every other NOT NULL column; moduleId is the single nullable column.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS repeatable_unsupported (" +
                    "id TEXT NOT NULL PRIMARY KEY, " +
                    "surface TEXT NOT NULL, " +
                    "vehicleKey TEXT NOT NULL, " +
                    "adapterProfileId TEXT NOT NULL, " +
                    "transportType TEXT NOT NULL, " +
                    "protocol TEXT NOT NULL, " +
                    "command TEXT NOT NULL, " +
                    "moduleId TEXT, " +
                    "cause TEXT NOT NULL, " +
                    "definitive INTEGER NOT NULL DEFAULT 1, " +
                    "reason TEXT NOT NULL, " +
                    "rawSample TEXT NOT NULL, " +
                    "firstSeenMs INTEGER NOT NULL, " +
                    "lastSeenMs INTEGER NOT NULL, " +
                    "seenSessions INTEGER NOT NULL, " +
                    "lastSessionId TEXT NOT NULL, " +
                    "appVersion TEXT NOT NULL, " +
                    "buildType TEXT NOT NULL, " +
                    "schemaVersion INTEGER NOT NULL DEFAULT 1)"
                )
            }
        }

        // 7 → 8: add identity fields to vehicle_profiles,
        //        add profileId to garage_slots, create identity_integrity_events.
        internal val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            // The four ALTERs must run before the UPDATE, which copies updatedAt into lastSeenAt
            // so existing profiles do not keep the placeholder 0; every existing profile also
            // receives type 'SAVED'.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE vehicle_profiles ADD COLUMN type TEXT NOT NULL DEFAULT 'SAVED'")
                db.execSQL("ALTER TABLE vehicle_profiles ADD COLUMN mergedIntoProfileId TEXT")
                db.execSQL("ALTER TABLE vehicle_profiles ADD COLUMN lastSeenAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE vehicle_profiles ADD COLUMN expiresAt INTEGER")
                db.execSQL("UPDATE vehicle_profiles SET lastSeenAt = updatedAt")
                // Index names follow Room's index_<table>_<column> pattern, so schema validation
                // after migration can match them to the entity's declared indices.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_vehicle_profiles_vin ON vehicle_profiles(vin)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_vehicle_profiles_mergedIntoProfileId ON vehicle_profiles(mergedIntoProfileId)")
                // profileId is nullable, so slots saved before the upgrade stay unlinked to any
                // profile.
                db.execSQL("ALTER TABLE garage_slots ADD COLUMN profileId TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_garage_slots_profileId ON garage_slots(profileId)")
                // conflictingProfileIds is one NOT NULL TEXT column, so each event stores all its
                // conflicting ids as a single string.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS identity_integrity_events (" +
                    "eventId TEXT NOT NULL PRIMARY KEY, " +
                    "origin TEXT NOT NULL, " +
                    "reasonCode TEXT NOT NULL, " +
                    "normalizedVin TEXT, " +
                    "garageSlotIndex INTEGER, " +
                    "newProfileId TEXT NOT NULL, " +
                    "conflictingProfileIds TEXT NOT NULL, " +
                    "createdAt INTEGER NOT NULL, " +
                    "resolvedAt INTEGER, " +
                    "resolutionStatus TEXT)"
                )
            }
        }

        /** Must be called once from ZenvoLorApplication.onCreate(). */
        fun init(context: Context) {
            // The outer check skips locking once the database exists; the inner check stops two
            // threads that both saw null from building two databases. Later calls do nothing,
            // whatever context they pass.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // applicationContext keeps the singleton from holding an Activity, and the
                        // fixed file name zenvolor.db is where data persists between launches and
                        // where migrations apply.
                        instance = Room.databaseBuilder(
                            context.applicationContext,
                            AppDatabase::class.java,
                            "zenvolor.db",
                        )
                            .addMigrations(
                                MIGRATION_1_2,
                                MIGRATION_2_3,
                                MIGRATION_3_4,
                                MIGRATION_4_5,
                                MIGRATION_5_6,
                                MIGRATION_6_7,
                                MIGRATION_7_8,
                            )
                            .build()
                    }
                }
            }
        }

        /** Test-only: uses an in-memory database (no file I/O, main-thread queries allowed). */
        fun initForTest(context: Context) {
            // Unlike init, this always rebuilds: it closes any prior instance, file-backed or not,
            // and installs an empty in-memory database, so each call starts with no rows. No
            // migrations are registered because the schema is created directly at version 8.
            synchronized(this) {
                instance?.close()
                instance = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
                    .allowMainThreadQueries()
                    .build()
            }
        }

        /** True once [init] has been called. */
        fun isInitialized(): Boolean = instance != null

        /** Returns the shared instance. Throws if [init] was not called first. */
        fun getDb(): AppDatabase =
            instance ?: error("AppDatabase not initialized. Ensure ZenvoLorApplication.onCreate() ran before DB access.")
    }
}
