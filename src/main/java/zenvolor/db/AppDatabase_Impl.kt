/*
 * Defines the concrete Room database that creates, checks and clears ten SQLite tables and hands
 * out ten data-access objects built around itself. When Room opens the file, createOpenDelegate
 * supplies the schema version, the identity hashes and the callbacks. createAllTables builds
 * tables and indices, onValidateSchema compares each table on disk with the layout expected here,
 * and onOpen starts the invalidation tracker. The same ten table names appear in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so adding,
 * removing or renaming a table means editing all five places together. DAO instances are built
 * lazily, once each, on first request.
 */
package zenvolor.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import zenvolor.garage.GarageSlotDao
import zenvolor.garage.GarageSlotDao_Impl
import zenvolor.vehicle.IdentityIntegrityEventDao
import zenvolor.vehicle.IdentityIntegrityEventDao_Impl
import zenvolor.vehicle.VehicleProfileDao
import zenvolor.vehicle.VehicleProfileDao_Impl
import zenvolor.vehicle.VinLookupCacheDao
import zenvolor.vehicle.VinLookupCacheDao_Impl
import kotlin.reflect.KClass

/**
 * Extends AppDatabase and fills in the schema callbacks and DAO accessors it declares. The
 * annotation only silences warnings of the four named kinds and does not change behaviour.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO holder below uses Kotlin's lazy with its default synchronized mode, so the
   * implementation is constructed on the first accessor call only, even when threads race, and
   * that instance is reused afterwards. Passing this ties the DAO to this database object, and
   * deferring construction means no DAO exists until the database itself is fully built.
   */
  private val reportIssueDaoLazy: Lazy<ReportIssueDao> = lazy {
    ReportIssueDao_Impl(this)
  }

  private val longTermLogDaoLazy: Lazy<LongTermLogDao> = lazy {
    LongTermLogDao_Impl(this)
  }

  private val reasoningDaoLazy: Lazy<ReasoningDao> = lazy {
    ReasoningDao_Impl(this)
  }

  private val compatibilityDaoLazy: Lazy<CompatibilityDao> = lazy {
    CompatibilityDao_Impl(this)
  }

  /**
   * GarageSlotDao and the three vehicle DAOs come from other packages and are imported above,
   * while the remaining six DAO types resolve in zenvolor.db without imports.
   */
  private val garageSlotDaoLazy: Lazy<GarageSlotDao> = lazy {
    GarageSlotDao_Impl(this)
  }

  private val unsupportedSensorDaoLazy: Lazy<UnsupportedSensorDao> = lazy {
    UnsupportedSensorDao_Impl(this)
  }

  private val vehicleProfileDaoLazy: Lazy<VehicleProfileDao> = lazy {
    VehicleProfileDao_Impl(this)
  }

  private val identityIntegrityEventDaoLazy: Lazy<IdentityIntegrityEventDao> = lazy {
    IdentityIntegrityEventDao_Impl(this)
  }

  private val vinLookupCacheDaoLazy: Lazy<VinLookupCacheDao> = lazy {
    VinLookupCacheDao_Impl(this)
  }

  private val repeatableUnsupportedDaoLazy: Lazy<RepeatableUnsupportedDao> = lazy {
    RepeatableUnsupportedDao_Impl(this)
  }

  /**
   * Room calls this to obtain the delegate that owns schema creation, validation and the open and
   * migrate hooks. The anonymous object captures the enclosing database, which lets onOpen reach
   * internalInitInvalidationTracker.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 8 is the schema version that Room compares with the version stored in the file to decide
    // whether migrations must run. The first string is the identity hash that createAllTables also
    // writes into room_master_table, and the second is the legacy hash Room also accepts. The
    // first literal and the one in the INSERT must stay identical, or a freshly created file would
    // fail its own identity check the next time it is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "0e11e864a68ff0f467e31b1d223277ec", "bac7a0ebea6740208d15d14d331e5cfe") {
      // Builds the whole schema on one connection. Every statement uses IF NOT EXISTS, so calling
      // it again leaves existing tables, indices and rows untouched. Column types and NOT NULL
      // flags here must agree exactly with the TableInfo entries in onValidateSchema. For example,
      // `endedAt` in long_term_log lacks NOT NULL, which matches notNull = false there; changing
      // only one side makes validation fail.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column of report_issues is NOT NULL, so an insert that leaves any of its 21 fields
        // null is rejected by SQLite. The flag-like fields milOn, isSavedLocally and
        // includesDiagnosticPackage are stored as INTEGER, and list-like fields such as
        // supportedSignals and recentDtcs are each a single TEXT column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `report_issues` (`reportId` TEXT NOT NULL, `timestampMs` INTEGER NOT NULL, `appVersion` TEXT NOT NULL, `issueType` TEXT NOT NULL, `userDescription` TEXT NOT NULL, `includesDiagnosticPackage` INTEGER NOT NULL, `vehicleCategory` TEXT NOT NULL, `vehicleDisplayName` TEXT NOT NULL, `detectedProtocol` TEXT NOT NULL, `isMotorcycleBeta` INTEGER NOT NULL, `adapterDisplayName` TEXT NOT NULL, `adapterConnectionType` TEXT NOT NULL, `adapterFirmware` TEXT NOT NULL, `supportedSignals` TEXT NOT NULL, `unsupportedSignals` TEXT NOT NULL, `currentSignalValues` TEXT NOT NULL, `recentDtcs` TEXT NOT NULL, `milOn` INTEGER NOT NULL, `recentConnectionErrors` TEXT NOT NULL, `connectionReason` TEXT NOT NULL, `isSavedLocally` INTEGER NOT NULL, PRIMARY KEY(`reportId`))")
        // In long_term_log, endedAt is the only nullable column, so a row can be written without
        // an end time. The two sample totals and milOn are NOT NULL integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `long_term_log` (`entryId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `signalSamples` TEXT NOT NULL, `activeDtcCodes` TEXT NOT NULL, `pendingDtcCodes` TEXT NOT NULL, `milOn` INTEGER NOT NULL, `vehicleProfileId` TEXT NOT NULL, `adapterProfileId` TEXT NOT NULL, `isMotorcycleBeta` INTEGER NOT NULL, `totalAcceptedSamples` INTEGER NOT NULL, `totalPrunedSamples` INTEGER NOT NULL, PRIMARY KEY(`entryId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reasoning_entries` (`entryId` TEXT NOT NULL, `dtcCode` TEXT NOT NULL, `vehicleProfileId` TEXT NOT NULL, `occurrenceCount` INTEGER NOT NULL, `wasClearedAndReturned` INTEGER NOT NULL, `relatedTrends` TEXT NOT NULL, `recommendation` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`entryId`))")
        // Composite, non-unique index over dtcCode and then vehicleProfileId. It serves lookups by
        // dtcCode alone or by both columns, but not by vehicleProfileId alone. Duplicate pairs are
        // allowed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_reasoning_entries_dtcCode_vehicleProfileId` ON `reasoning_entries` (`dtcCode`, `vehicleProfileId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `compatibility_records` (`recordId` TEXT NOT NULL, `vehicleCategory` TEXT NOT NULL, `connectorType` TEXT NOT NULL, `protocolFamily` TEXT NOT NULL, `adapterProfileId` TEXT NOT NULL, `supportedSignalCount` INTEGER NOT NULL, `unsupportedSignalCount` INTEGER NOT NULL, `isMotorcycleBeta` INTEGER NOT NULL, `confidence` TEXT NOT NULL, `recordedAt` INTEGER NOT NULL, PRIMARY KEY(`recordId`))")
        // garage_slots is keyed by an INTEGER slotIndex instead of a text id, so in SQLite that
        // column aliases the rowid. profileId is nullable, so a slot can be saved with no profile
        // attached.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `garage_slots` (`slotIndex` INTEGER NOT NULL, `name` TEXT NOT NULL, `snapshotJson` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `profileId` TEXT, PRIMARY KEY(`slotIndex`))")
        // Non-unique index on the nullable profileId. Rows with NULL are indexed as well, and
        // several slots may share one profileId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_garage_slots_profileId` ON `garage_slots` (`profileId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `unsupported_sensor` (`id` TEXT NOT NULL, `vehicleKey` TEXT NOT NULL, `command` TEXT NOT NULL, `confirmedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // In vehicle_profiles, vin, mergedIntoProfileId and expiresAt are nullable, while
        // updatedAt and lastSeenAt must always be set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vehicle_profiles` (`profileId` TEXT NOT NULL, `vin` TEXT, `updatedAt` INTEGER NOT NULL, `profileJson` TEXT NOT NULL, `type` TEXT NOT NULL, `mergedIntoProfileId` TEXT, `lastSeenAt` INTEGER NOT NULL, `expiresAt` INTEGER, PRIMARY KEY(`profileId`))")
        // Neither index on vehicle_profiles is UNIQUE, so the database itself does not stop two
        // profiles from sharing a vin or a mergedIntoProfileId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vehicle_profiles_vin` ON `vehicle_profiles` (`vin`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vehicle_profiles_mergedIntoProfileId` ON `vehicle_profiles` (`mergedIntoProfileId`)")
        // In identity_integrity_events, normalizedVin, garageSlotIndex, resolvedAt and
        // resolutionStatus are nullable. No table declares a foreign key, so nothing in the schema
        // ties garageSlotIndex to garage_slots or newProfileId to vehicle_profiles, and deleting a
        // row elsewhere leaves these values as they are.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `identity_integrity_events` (`eventId` TEXT NOT NULL, `origin` TEXT NOT NULL, `reasonCode` TEXT NOT NULL, `normalizedVin` TEXT, `garageSlotIndex` INTEGER, `newProfileId` TEXT NOT NULL, `conflictingProfileIds` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `resolvedAt` INTEGER, `resolutionStatus` TEXT, PRIMARY KEY(`eventId`))")
        // resultJson may be NULL while success is NOT NULL, so a cache row can record an outcome
        // and its fetchedAt time without a body.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vin_lookup_cache` (`cacheKey` TEXT NOT NULL, `resultJson` TEXT, `success` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`cacheKey`))")
        // The schemaVersion column here is ordinary row data and is separate from the database
        // version 8 given to the open delegate. moduleId is the only nullable column among this
        // table's 19.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `repeatable_unsupported` (`id` TEXT NOT NULL, `surface` TEXT NOT NULL, `vehicleKey` TEXT NOT NULL, `adapterProfileId` TEXT NOT NULL, `transportType` TEXT NOT NULL, `protocol` TEXT NOT NULL, `command` TEXT NOT NULL, `moduleId` TEXT, `cause` TEXT NOT NULL, `definitive` INTEGER NOT NULL, `reason` TEXT NOT NULL, `rawSample` TEXT NOT NULL, `firstSeenMs` INTEGER NOT NULL, `lastSeenMs` INTEGER NOT NULL, `seenSessions` INTEGER NOT NULL, `lastSessionId` TEXT NOT NULL, `appVersion` TEXT NOT NULL, `buildType` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room reads this table on open to find the stored identity hash. It is absent from every
        // table list further down, so dropAllTables, clearAllTables and invalidation tracking
        // leave it alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row under the fixed id, so a repeated run overwrites
        // the hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0e11e864a68ff0f467e31b1d223277ec')")
      }

      // Drops the ten entity tables in the order they were created, and SQLite removes each
      // table's indices along with it. No foreign keys exist, so the drop order meets no
      // constraint. room_master_table is kept.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `report_issues`")
        connection.execSQL("DROP TABLE IF EXISTS `long_term_log`")
        connection.execSQL("DROP TABLE IF EXISTS `reasoning_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `compatibility_records`")
        connection.execSQL("DROP TABLE IF EXISTS `garage_slots`")
        connection.execSQL("DROP TABLE IF EXISTS `unsupported_sensor`")
        connection.execSQL("DROP TABLE IF EXISTS `vehicle_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `identity_integrity_events`")
        connection.execSQL("DROP TABLE IF EXISTS `vin_lookup_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `repeatable_unsupported`")
      }

      // Runs on every open of the database and sets up the invalidation tracker on this
      // connection, so observers registered through the tracker hear about later writes to the ten
      // tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration touches the tables. It removes Room's FTS sync triggers so they
      // cannot interfere with migration statements. createInvalidationTracker declares no FTS
      // shadow tables for this database.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the ten tables in a fixed order. For each one it builds the expected TableInfo,
      // reads the actual layout from the connection and compares the two. It returns false at the
      // first table that differs, so later tables are not inspected in that call. The message
      // names the table, the class in parentheses, the expected layout and the found layout.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // TableInfo.Column takes the name, the declared type, notNull, the primary key position
        // and the default value. The position is 1 for each table's single key column and 0 for
        // all others. No column declares a default, so that argument is null throughout.
        val _columnsReportIssues: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Example: reportId is TEXT with notNull true and position 1, which matches `reportId`
        // TEXT NOT NULL and PRIMARY KEY(`reportId`) in createAllTables.
        _columnsReportIssues.put("reportId", TableInfo.Column("reportId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("appVersion", TableInfo.Column("appVersion", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("issueType", TableInfo.Column("issueType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("userDescription", TableInfo.Column("userDescription", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("includesDiagnosticPackage",
            TableInfo.Column("includesDiagnosticPackage", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("vehicleCategory", TableInfo.Column("vehicleCategory", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("vehicleDisplayName", TableInfo.Column("vehicleDisplayName",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("detectedProtocol", TableInfo.Column("detectedProtocol", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("isMotorcycleBeta", TableInfo.Column("isMotorcycleBeta",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("adapterDisplayName", TableInfo.Column("adapterDisplayName",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("adapterConnectionType", TableInfo.Column("adapterConnectionType",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("adapterFirmware", TableInfo.Column("adapterFirmware", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("supportedSignals", TableInfo.Column("supportedSignals", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("unsupportedSignals", TableInfo.Column("unsupportedSignals",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("currentSignalValues", TableInfo.Column("currentSignalValues",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("recentDtcs", TableInfo.Column("recentDtcs", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("milOn", TableInfo.Column("milOn", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("recentConnectionErrors",
            TableInfo.Column("recentConnectionErrors", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("connectionReason", TableInfo.Column("connectionReason", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportIssues.put("isSavedLocally", TableInfo.Column("isSavedLocally", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // report_issues expects no foreign keys and no indices, so an index found on disk but
        // absent here makes the two TableInfo values differ.
        val _foreignKeysReportIssues: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReportIssues: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReportIssues: TableInfo = TableInfo("report_issues", _columnsReportIssues,
            _foreignKeysReportIssues, _indicesReportIssues)
        // read inspects the live schema of the named table through this connection, which is the
        // layout the comparison below checks against the expected one.
        val _existingReportIssues: TableInfo = read(connection, "report_issues")
        if (!_infoReportIssues.equals(_existingReportIssues)) {
          // The failure text reads "report_issues(zenvolor.report.ReportIssuePackage).", then "
          // Expected:" followed by the expected info, a blank line, then " Found:" followed by the
          // info read from disk. trimMargin strips everything up to and including each leading
          // '|'.
          return ValidationResult(false, """
              |report_issues(zenvolor.report.ReportIssuePackage).
              | Expected:
              |""".trimMargin() + _infoReportIssues + """
              |
              | Found:
              |""".trimMargin() + _existingReportIssues)
        }
        val _columnsLongTermLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLongTermLog.put("entryId", TableInfo.Column("entryId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // endedAt is the one column here with notNull = false, matching the missing NOT NULL in
        // the CREATE statement.
        _columnsLongTermLog.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("signalSamples", TableInfo.Column("signalSamples", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("activeDtcCodes", TableInfo.Column("activeDtcCodes", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("pendingDtcCodes", TableInfo.Column("pendingDtcCodes", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("milOn", TableInfo.Column("milOn", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("vehicleProfileId", TableInfo.Column("vehicleProfileId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("adapterProfileId", TableInfo.Column("adapterProfileId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("isMotorcycleBeta", TableInfo.Column("isMotorcycleBeta", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("totalAcceptedSamples",
            TableInfo.Column("totalAcceptedSamples", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLongTermLog.put("totalPrunedSamples", TableInfo.Column("totalPrunedSamples",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLongTermLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLongTermLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLongTermLog: TableInfo = TableInfo("long_term_log", _columnsLongTermLog,
            _foreignKeysLongTermLog, _indicesLongTermLog)
        val _existingLongTermLog: TableInfo = read(connection, "long_term_log")
        if (!_infoLongTermLog.equals(_existingLongTermLog)) {
          return ValidationResult(false, """
              |long_term_log(zenvolor.logging.LongTermLogEntry).
              | Expected:
              |""".trimMargin() + _infoLongTermLog + """
              |
              | Found:
              |""".trimMargin() + _existingLongTermLog)
        }
        // reasoning_entries is the first table whose expected TableInfo carries an index, so both
        // its columns and its index must match.
        val _columnsReasoningEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReasoningEntries.put("entryId", TableInfo.Column("entryId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReasoningEntries.put("dtcCode", TableInfo.Column("dtcCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReasoningEntries.put("vehicleProfileId", TableInfo.Column("vehicleProfileId",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReasoningEntries.put("occurrenceCount", TableInfo.Column("occurrenceCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReasoningEntries.put("wasClearedAndReturned",
            TableInfo.Column("wasClearedAndReturned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReasoningEntries.put("relatedTrends", TableInfo.Column("relatedTrends", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReasoningEntries.put("recommendation", TableInfo.Column("recommendation", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReasoningEntries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReasoningEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReasoningEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index mirrors its CREATE INDEX statement: same name, unique = false,
        // columns dtcCode then vehicleProfileId, both ASC. Column order matters, so swapping the
        // two names would no longer match the index on disk.
        _indicesReasoningEntries.add(TableInfo.Index("index_reasoning_entries_dtcCode_vehicleProfileId",
            false, listOf("dtcCode", "vehicleProfileId"), listOf("ASC", "ASC")))
        val _infoReasoningEntries: TableInfo = TableInfo("reasoning_entries",
            _columnsReasoningEntries, _foreignKeysReasoningEntries, _indicesReasoningEntries)
        val _existingReasoningEntries: TableInfo = read(connection, "reasoning_entries")
        if (!_infoReasoningEntries.equals(_existingReasoningEntries)) {
          return ValidationResult(false, """
              |reasoning_entries(zenvolor.reasoning.ReasoningEntry).
              | Expected:
              |""".trimMargin() + _infoReasoningEntries + """
              |
              | Found:
              |""".trimMargin() + _existingReasoningEntries)
        }
        // compatibility_records expects ten NOT NULL columns and no indices. Its two signal counts
        // are INTEGER, and its flag isMotorcycleBeta is INTEGER too.
        val _columnsCompatibilityRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCompatibilityRecords.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("vehicleCategory", TableInfo.Column("vehicleCategory",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("connectorType", TableInfo.Column("connectorType", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("protocolFamily", TableInfo.Column("protocolFamily",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("adapterProfileId", TableInfo.Column("adapterProfileId",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("supportedSignalCount",
            TableInfo.Column("supportedSignalCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("unsupportedSignalCount",
            TableInfo.Column("unsupportedSignalCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("isMotorcycleBeta", TableInfo.Column("isMotorcycleBeta",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("confidence", TableInfo.Column("confidence", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityRecords.put("recordedAt", TableInfo.Column("recordedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCompatibilityRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCompatibilityRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCompatibilityRecords: TableInfo = TableInfo("compatibility_records",
            _columnsCompatibilityRecords, _foreignKeysCompatibilityRecords,
            _indicesCompatibilityRecords)
        val _existingCompatibilityRecords: TableInfo = read(connection, "compatibility_records")
        if (!_infoCompatibilityRecords.equals(_existingCompatibilityRecords)) {
          return ValidationResult(false, """
              |compatibility_records(zenvolor.compatibility.CompatibilityRecord).
              | Expected:
              |""".trimMargin() + _infoCompatibilityRecords + """
              |
              | Found:
              |""".trimMargin() + _existingCompatibilityRecords)
        }
        val _columnsGarageSlots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // slotIndex is INTEGER with position 1. Every other table keys on a TEXT column.
        _columnsGarageSlots.put("slotIndex", TableInfo.Column("slotIndex", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGarageSlots.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGarageSlots.put("snapshotJson", TableInfo.Column("snapshotJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGarageSlots.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull = false matches the bare `profileId` TEXT in the CREATE statement, so saving a
        // slot with a null profile passes validation.
        _columnsGarageSlots.put("profileId", TableInfo.Column("profileId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGarageSlots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGarageSlots: MutableSet<TableInfo.Index> = mutableSetOf()
        // Single-column, non-unique index with ASC order, matching index_garage_slots_profileId
        // exactly by name and column.
        _indicesGarageSlots.add(TableInfo.Index("index_garage_slots_profileId", false,
            listOf("profileId"), listOf("ASC")))
        val _infoGarageSlots: TableInfo = TableInfo("garage_slots", _columnsGarageSlots,
            _foreignKeysGarageSlots, _indicesGarageSlots)
        val _existingGarageSlots: TableInfo = read(connection, "garage_slots")
        if (!_infoGarageSlots.equals(_existingGarageSlots)) {
          return ValidationResult(false, """
              |garage_slots(zenvolor.garage.GarageSlot).
              | Expected:
              |""".trimMargin() + _infoGarageSlots + """
              |
              | Found:
              |""".trimMargin() + _existingGarageSlots)
        }
        // unsupported_sensor expects only four columns, all NOT NULL, keyed by the TEXT id.
        val _columnsUnsupportedSensor: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUnsupportedSensor.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUnsupportedSensor.put("vehicleKey", TableInfo.Column("vehicleKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUnsupportedSensor.put("command", TableInfo.Column("command", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUnsupportedSensor.put("confirmedAt", TableInfo.Column("confirmedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUnsupportedSensor: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUnsupportedSensor: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUnsupportedSensor: TableInfo = TableInfo("unsupported_sensor",
            _columnsUnsupportedSensor, _foreignKeysUnsupportedSensor, _indicesUnsupportedSensor)
        val _existingUnsupportedSensor: TableInfo = read(connection, "unsupported_sensor")
        if (!_infoUnsupportedSensor.equals(_existingUnsupportedSensor)) {
          return ValidationResult(false, """
              |unsupported_sensor(zenvolor.db.UnsupportedSensorRecord).
              | Expected:
              |""".trimMargin() + _infoUnsupportedSensor + """
              |
              | Found:
              |""".trimMargin() + _existingUnsupportedSensor)
        }
        val _columnsVehicleProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVehicleProfiles.put("profileId", TableInfo.Column("profileId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        // vin is nullable here and in the CREATE statement, so a profile can exist before any VIN
        // is known to it.
        _columnsVehicleProfiles.put("vin", TableInfo.Column("vin", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("profileJson", TableInfo.Column("profileJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("mergedIntoProfileId",
            TableInfo.Column("mergedIntoProfileId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicleProfiles.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVehicleProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVehicleProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        // The two expected vehicle_profiles indices go into a set, so the order of these add calls
        // does not affect the comparison.
        _indicesVehicleProfiles.add(TableInfo.Index("index_vehicle_profiles_vin", false,
            listOf("vin"), listOf("ASC")))
        _indicesVehicleProfiles.add(TableInfo.Index("index_vehicle_profiles_mergedIntoProfileId",
            false, listOf("mergedIntoProfileId"), listOf("ASC")))
        val _infoVehicleProfiles: TableInfo = TableInfo("vehicle_profiles", _columnsVehicleProfiles,
            _foreignKeysVehicleProfiles, _indicesVehicleProfiles)
        val _existingVehicleProfiles: TableInfo = read(connection, "vehicle_profiles")
        if (!_infoVehicleProfiles.equals(_existingVehicleProfiles)) {
          return ValidationResult(false, """
              |vehicle_profiles(zenvolor.vehicle.VehicleProfileEntity).
              | Expected:
              |""".trimMargin() + _infoVehicleProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingVehicleProfiles)
        }
        val _columnsIdentityIntegrityEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIdentityIntegrityEvents.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdentityIntegrityEvents.put("origin", TableInfo.Column("origin", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdentityIntegrityEvents.put("reasonCode", TableInfo.Column("reasonCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdentityIntegrityEvents.put("normalizedVin", TableInfo.Column("normalizedVin",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // garageSlotIndex is a nullable INTEGER. It has the same type as garage_slots.slotIndex,
        // but nothing in the schema links the two.
        _columnsIdentityIntegrityEvents.put("garageSlotIndex",
            TableInfo.Column("garageSlotIndex", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdentityIntegrityEvents.put("newProfileId", TableInfo.Column("newProfileId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdentityIntegrityEvents.put("conflictingProfileIds",
            TableInfo.Column("conflictingProfileIds", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdentityIntegrityEvents.put("createdAt", TableInfo.Column("createdAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdentityIntegrityEvents.put("resolvedAt", TableInfo.Column("resolvedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdentityIntegrityEvents.put("resolutionStatus",
            TableInfo.Column("resolutionStatus", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIdentityIntegrityEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIdentityIntegrityEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIdentityIntegrityEvents: TableInfo = TableInfo("identity_integrity_events",
            _columnsIdentityIntegrityEvents, _foreignKeysIdentityIntegrityEvents,
            _indicesIdentityIntegrityEvents)
        val _existingIdentityIntegrityEvents: TableInfo = read(connection,
            "identity_integrity_events")
        if (!_infoIdentityIntegrityEvents.equals(_existingIdentityIntegrityEvents)) {
          return ValidationResult(false, """
              |identity_integrity_events(zenvolor.vehicle.IdentityIntegrityEvent).
              | Expected:
              |""".trimMargin() + _infoIdentityIntegrityEvents + """
              |
              | Found:
              |""".trimMargin() + _existingIdentityIntegrityEvents)
        }
        val _columnsVinLookupCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVinLookupCache.put("cacheKey", TableInfo.Column("cacheKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // resultJson is the only nullable column of vin_lookup_cache, matching the CREATE
        // statement.
        _columnsVinLookupCache.put("resultJson", TableInfo.Column("resultJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVinLookupCache.put("success", TableInfo.Column("success", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVinLookupCache.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVinLookupCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVinLookupCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVinLookupCache: TableInfo = TableInfo("vin_lookup_cache", _columnsVinLookupCache,
            _foreignKeysVinLookupCache, _indicesVinLookupCache)
        val _existingVinLookupCache: TableInfo = read(connection, "vin_lookup_cache")
        if (!_infoVinLookupCache.equals(_existingVinLookupCache)) {
          return ValidationResult(false, """
              |vin_lookup_cache(zenvolor.vehicle.VinLookupCacheEntry).
              | Expected:
              |""".trimMargin() + _infoVinLookupCache + """
              |
              | Found:
              |""".trimMargin() + _existingVinLookupCache)
        }
        // repeatable_unsupported expects 19 columns and no indices. Its failure message names a
        // class in zenvolor.db.
        val _columnsRepeatableUnsupported: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRepeatableUnsupported.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("surface", TableInfo.Column("surface", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("vehicleKey", TableInfo.Column("vehicleKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("adapterProfileId",
            TableInfo.Column("adapterProfileId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("transportType", TableInfo.Column("transportType", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("protocol", TableInfo.Column("protocol", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("command", TableInfo.Column("command", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // moduleId is the only column of this table with notNull = false.
        _columnsRepeatableUnsupported.put("moduleId", TableInfo.Column("moduleId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("cause", TableInfo.Column("cause", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("definitive", TableInfo.Column("definitive", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("rawSample", TableInfo.Column("rawSample", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("firstSeenMs", TableInfo.Column("firstSeenMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("lastSeenMs", TableInfo.Column("lastSeenMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("seenSessions", TableInfo.Column("seenSessions", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("lastSessionId", TableInfo.Column("lastSessionId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("appVersion", TableInfo.Column("appVersion", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("buildType", TableInfo.Column("buildType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepeatableUnsupported.put("schemaVersion", TableInfo.Column("schemaVersion",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRepeatableUnsupported: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRepeatableUnsupported: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRepeatableUnsupported: TableInfo = TableInfo("repeatable_unsupported",
            _columnsRepeatableUnsupported, _foreignKeysRepeatableUnsupported,
            _indicesRepeatableUnsupported)
        val _existingRepeatableUnsupported: TableInfo = read(connection, "repeatable_unsupported")
        if (!_infoRepeatableUnsupported.equals(_existingRepeatableUnsupported)) {
          return ValidationResult(false, """
              |repeatable_unsupported(zenvolor.db.RepeatableUnsupportedRecord).
              | Expected:
              |""".trimMargin() + _infoRepeatableUnsupported + """
              |
              | Found:
              |""".trimMargin() + _existingRepeatableUnsupported)
        }
        // Reached only when all ten tables matched, so no message is attached.
        return ValidationResult(true, null)
      }
    }
    // The delegate is returned to Room, which keeps and calls it; this method builds no state of
    // its own.
    return _openDelegate
  }

  /**
   * Both maps are empty: no FTS shadow table maps to a content table, and no view depends on any
   * table. The tracker watches only the ten names passed, so a table left out would still accept
   * writes, but its changes would not notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "report_issues",
        "long_term_log", "reasoning_entries", "compatibility_records", "garage_slots",
        "unsupported_sensor", "vehicle_profiles", "identity_integrity_events", "vin_lookup_cache",
        "repeatable_unsupported")
  }

  /**
   * Deletes every row from the ten tables but keeps the tables, indices and room_master_table. The
   * false argument tells performClear there are no foreign keys to account for, which matches
   * every foreign key set in onValidateSchema being empty.
   */
  public override fun clearAllTables() {
    super.performClear(false, "report_issues", "long_term_log", "reasoning_entries",
        "compatibility_records", "garage_slots", "unsupported_sensor", "vehicle_profiles",
        "identity_integrity_events", "vin_lookup_cache", "repeatable_unsupported")
  }

  /**
   * Maps each DAO interface to the converter classes that its implementation reports. Room checks
   * this against the type converters supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ReportIssueDao::class, ReportIssueDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LongTermLogDao::class, LongTermLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReasoningDao::class, ReasoningDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CompatibilityDao::class, CompatibilityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GarageSlotDao::class, GarageSlotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UnsupportedSensorDao::class,
        UnsupportedSensorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VehicleProfileDao::class,
        VehicleProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IdentityIntegrityEventDao::class,
        IdentityIntegrityEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VinLookupCacheDao::class,
        VinLookupCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RepeatableUnsupportedDao::class,
        RepeatableUnsupportedDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The returned set is empty, so the builder does not have to supply any auto-migration spec
   * instances.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Ignores the supplied spec map and returns a new empty list on each call. Schema upgrades
   * therefore come only from whatever migrations or fallback the database builder configures.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the value of its lazy holder, so repeated calls get the same DAO, built
   * against this database on the first call.
   */
  public override fun reportIssueDao(): ReportIssueDao = reportIssueDaoLazy.value

  public override fun longTermLogDao(): LongTermLogDao = longTermLogDaoLazy.value

  public override fun reasoningDao(): ReasoningDao = reasoningDaoLazy.value

  public override fun compatibilityDao(): CompatibilityDao = compatibilityDaoLazy.value

  public override fun garageSlotDao(): GarageSlotDao = garageSlotDaoLazy.value

  public override fun unsupportedSensorDao(): UnsupportedSensorDao = unsupportedSensorDaoLazy.value

  public override fun vehicleProfileDao(): VehicleProfileDao = vehicleProfileDaoLazy.value

  public override
      fun identityIntegrityEventDao(): IdentityIntegrityEventDao = identityIntegrityEventDaoLazy.value

  public override fun vinLookupCacheDao(): VinLookupCacheDao = vinLookupCacheDaoLazy.value

  public override
      fun repeatableUnsupportedDao(): RepeatableUnsupportedDao = repeatableUnsupportedDaoLazy.value
}
