/*
 * Room data-access implementation that stores records in the `repeatable_unsupported` table,
 * writes them with a replacing insert and reads them back one row at a time into
 * `RepeatableUnsupportedRecord` objects. Every operation runs through `performSuspending` on the
 * one `RoomDatabase` passed to the constructor. Reads ask for a read-only connection without a
 * transaction, while `upsert` and `pruneToNewest` ask for a writable connection inside a
 * transaction. The insert adapter's column list, its bind positions and the constructor argument
 * order in both readers all follow the same 19-column order, so adding or reordering a column
 * means changing all of them together.
 */
package zenvolor.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Silences compiler and IDE warnings across the whole class; it does not change runtime behaviour.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class RepeatableUnsupportedDao_Impl(
  __db: RoomDatabase,
) : RepeatableUnsupportedDao {
  /**
   * Shared handle used by every query method to obtain a connection; it is set once in `init` and
   * never reassigned.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Builds the SQL once and binds one entity per `insert` call; `upsert` is its only caller here.
   */
  private val __insertAdapterOfRepeatableUnsupportedRecord: EntityInsertAdapter<RepeatableUnsupportedRecord> = object : EntityInsertAdapter<RepeatableUnsupportedRecord>() {
    // With `OR REPLACE`, a row that clashes with an existing row on a uniqueness constraint
    // replaces that row whole. No column is merged, so a caller that wants to keep `firstSeenMs`
    // or add to `seenSessions` must read the old row first and pass the merged values in.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `repeatable_unsupported` (`id`,`surface`,`vehicleKey`,`adapterProfileId`,`transportType`,`protocol`,`command`,`moduleId`,`cause`,`definitive`,`reason`,`rawSample`,`firstSeenMs`,`lastSeenMs`,`seenSessions`,`lastSessionId`,`appVersion`,`buildType`,`schemaVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder numbers are 1-based and must follow the column order in `createQuery`. Swapping
    // two lines of the same type would silently store values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: RepeatableUnsupportedRecord) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.surface)
      statement.bindText(3, entity.vehicleKey)
      statement.bindText(4, entity.adapterProfileId)
      statement.bindText(5, entity.transportType)
      statement.bindText(6, entity.protocol)
      statement.bindText(7, entity.command)
      // `moduleId` is the only nullable field, so it is the only one bound with `bindNull`; every
      // other text field is bound directly.
      val _tmpModuleId: String? = entity.moduleId
      if (_tmpModuleId == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpModuleId)
      }
      statement.bindText(9, entity.cause)
      // SQLite has no boolean type, so `definitive` is stored as the integer 1 or 0, and the
      // readers turn any nonzero value back into true.
      val _tmp: Int = if (entity.definitive) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      statement.bindText(11, entity.reason)
      statement.bindText(12, entity.rawSample)
      statement.bindLong(13, entity.firstSeenMs)
      statement.bindLong(14, entity.lastSeenMs)
      // `seenSessions` and `schemaVersion` are Ints widened to Long, because `SQLiteStatement`
      // only binds 64-bit integers.
      statement.bindLong(15, entity.seenSessions.toLong())
      statement.bindText(16, entity.lastSessionId)
      statement.bindText(17, entity.appVersion)
      statement.bindText(18, entity.buildType)
      statement.bindLong(19, entity.schemaVersion.toLong())
    }
  }

  /**
   * The `false, true` arguments request a writable connection and a transaction, so a failed
   * insert leaves the table unchanged.
   */
  public override suspend fun upsert(record: RepeatableUnsupportedRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRepeatableUnsupportedRecord.insert(_connection, record)
  }

  /**
   * Returns the single row whose `id` equals the argument, or null when no row matches.
   */
  public override suspend fun getById(id: String): RepeatableUnsupportedRecord? {
    val _sql: String = "SELECT * FROM repeatable_unsupported WHERE id = ?"
    // The `true, false` arguments request a read-only connection with no transaction, which is
    // enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name, not by position, so `SELECT *` still maps correctly if
        // the table's column order differs. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _columnIndexOfVehicleKey: Int = getColumnIndexOrThrow(_stmt, "vehicleKey")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfTransportType: Int = getColumnIndexOrThrow(_stmt, "transportType")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfCause: Int = getColumnIndexOrThrow(_stmt, "cause")
        val _columnIndexOfDefinitive: Int = getColumnIndexOrThrow(_stmt, "definitive")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRawSample: Int = getColumnIndexOrThrow(_stmt, "rawSample")
        val _columnIndexOfFirstSeenMs: Int = getColumnIndexOrThrow(_stmt, "firstSeenMs")
        val _columnIndexOfLastSeenMs: Int = getColumnIndexOrThrow(_stmt, "lastSeenMs")
        val _columnIndexOfSeenSessions: Int = getColumnIndexOrThrow(_stmt, "seenSessions")
        val _columnIndexOfLastSessionId: Int = getColumnIndexOrThrow(_stmt, "lastSessionId")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfBuildType: Int = getColumnIndexOrThrow(_stmt, "buildType")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        // Only the first row is read, even if more rows match.
        val _result: RepeatableUnsupportedRecord?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSurface: String
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          val _tmpVehicleKey: String
          _tmpVehicleKey = _stmt.getText(_columnIndexOfVehicleKey)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpTransportType: String
          _tmpTransportType = _stmt.getText(_columnIndexOfTransportType)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          // The NULL check has to come before `getText`, which expects a non-null value.
          val _tmpModuleId: String?
          if (_stmt.isNull(_columnIndexOfModuleId)) {
            _tmpModuleId = null
          } else {
            _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          }
          val _tmpCause: String
          _tmpCause = _stmt.getText(_columnIndexOfCause)
          val _tmpDefinitive: Boolean
          val _tmp: Int
          // Reads the integer written by `bind`. For example, 1 gives true, 0 gives false and any
          // other nonzero value such as 2 also gives true.
          _tmp = _stmt.getLong(_columnIndexOfDefinitive).toInt()
          _tmpDefinitive = _tmp != 0
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRawSample: String
          _tmpRawSample = _stmt.getText(_columnIndexOfRawSample)
          val _tmpFirstSeenMs: Long
          _tmpFirstSeenMs = _stmt.getLong(_columnIndexOfFirstSeenMs)
          val _tmpLastSeenMs: Long
          _tmpLastSeenMs = _stmt.getLong(_columnIndexOfLastSeenMs)
          val _tmpSeenSessions: Int
          // The column is read as Long and narrowed to Int to fit the `seenSessions` field;
          // `schemaVersion` is handled the same way below.
          _tmpSeenSessions = _stmt.getLong(_columnIndexOfSeenSessions).toInt()
          val _tmpLastSessionId: String
          _tmpLastSessionId = _stmt.getText(_columnIndexOfLastSessionId)
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpBuildType: String
          _tmpBuildType = _stmt.getText(_columnIndexOfBuildType)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          _result = RepeatableUnsupportedRecord(_tmpId,_tmpSurface,_tmpVehicleKey,_tmpAdapterProfileId,_tmpTransportType,_tmpProtocol,_tmpCommand,_tmpModuleId,_tmpCause,_tmpDefinitive,_tmpReason,_tmpRawSample,_tmpFirstSeenMs,_tmpLastSeenMs,_tmpSeenSessions,_tmpLastSessionId,_tmpAppVersion,_tmpBuildType,_tmpSchemaVersion)
        } else {
          // Reached when `step` finds no row, which is how an unknown id produces null.
          _result = null
        }
        _result
      } finally {
        // Closes the statement in `finally`, so it is released even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row for the vehicle, newest `lastSeenMs` first. If no row matches, the result is
   * an empty list, not null.
   */
  public override suspend fun getForVehicle(vehicleKey: String): List<RepeatableUnsupportedRecord> {
    val _sql: String = "SELECT * FROM repeatable_unsupported WHERE vehicleKey = ? ORDER BY lastSeenMs DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, vehicleKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _columnIndexOfVehicleKey: Int = getColumnIndexOrThrow(_stmt, "vehicleKey")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfTransportType: Int = getColumnIndexOrThrow(_stmt, "transportType")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfCause: Int = getColumnIndexOrThrow(_stmt, "cause")
        val _columnIndexOfDefinitive: Int = getColumnIndexOrThrow(_stmt, "definitive")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRawSample: Int = getColumnIndexOrThrow(_stmt, "rawSample")
        val _columnIndexOfFirstSeenMs: Int = getColumnIndexOrThrow(_stmt, "firstSeenMs")
        val _columnIndexOfLastSeenMs: Int = getColumnIndexOrThrow(_stmt, "lastSeenMs")
        val _columnIndexOfSeenSessions: Int = getColumnIndexOrThrow(_stmt, "seenSessions")
        val _columnIndexOfLastSessionId: Int = getColumnIndexOrThrow(_stmt, "lastSessionId")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfBuildType: Int = getColumnIndexOrThrow(_stmt, "buildType")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        // New list for each call, filled in the order SQLite returns rows, which is the `ORDER BY`
        // order.
        val _result: MutableList<RepeatableUnsupportedRecord> = mutableListOf()
        // Each `step` moves to the next row and returns false once the rows run out, which ends
        // the loop.
        while (_stmt.step()) {
          val _item: RepeatableUnsupportedRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSurface: String
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          val _tmpVehicleKey: String
          _tmpVehicleKey = _stmt.getText(_columnIndexOfVehicleKey)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpTransportType: String
          _tmpTransportType = _stmt.getText(_columnIndexOfTransportType)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpModuleId: String?
          if (_stmt.isNull(_columnIndexOfModuleId)) {
            _tmpModuleId = null
          } else {
            _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          }
          val _tmpCause: String
          _tmpCause = _stmt.getText(_columnIndexOfCause)
          val _tmpDefinitive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDefinitive).toInt()
          _tmpDefinitive = _tmp != 0
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRawSample: String
          _tmpRawSample = _stmt.getText(_columnIndexOfRawSample)
          val _tmpFirstSeenMs: Long
          _tmpFirstSeenMs = _stmt.getLong(_columnIndexOfFirstSeenMs)
          val _tmpLastSeenMs: Long
          _tmpLastSeenMs = _stmt.getLong(_columnIndexOfLastSeenMs)
          val _tmpSeenSessions: Int
          _tmpSeenSessions = _stmt.getLong(_columnIndexOfSeenSessions).toInt()
          val _tmpLastSessionId: String
          _tmpLastSessionId = _stmt.getText(_columnIndexOfLastSessionId)
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpBuildType: String
          _tmpBuildType = _stmt.getText(_columnIndexOfBuildType)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          _item = RepeatableUnsupportedRecord(_tmpId,_tmpSurface,_tmpVehicleKey,_tmpAdapterProfileId,_tmpTransportType,_tmpProtocol,_tmpCommand,_tmpModuleId,_tmpCause,_tmpDefinitive,_tmpReason,_tmpRawSample,_tmpFirstSeenMs,_tmpLastSeenMs,_tmpSeenSessions,_tmpLastSessionId,_tmpAppVersion,_tmpBuildType,_tmpSchemaVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row for `vehicleKey` except the `keep` rows with the largest `lastSeenMs`. For
   * example, with five rows and `keep` = 3, the subquery selects the three newest ids and the two
   * oldest rows are deleted. With `keep` = 0 the subquery is empty, so all of the vehicle's rows
   * go. A negative `keep` means no limit in SQLite, so nothing is deleted. Rows with equal
   * `lastSeenMs` at the cut-off may be kept or dropped in no set order.
   */
  public override suspend fun pruneToNewest(vehicleKey: String, keep: Int): Unit {
    val _sql: String = "DELETE FROM repeatable_unsupported WHERE vehicleKey = ? AND id NOT IN (SELECT id FROM repeatable_unsupported WHERE vehicleKey = ? ORDER BY lastSeenMs DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is bound twice because the SQL has two placeholders for it, one in the outer
        // WHERE and one in the subquery; binding it only once would leave the second placeholder
        // unbound.
        _stmt.bindText(_argIndex, vehicleKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, vehicleKey)
        _argIndex = 3
        // Binds the LIMIT value, which is the third placeholder.
        _stmt.bindLong(_argIndex, keep.toLong())
        // A single `step` runs the DELETE. The statement returns no rows, so the result is not
        // checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps to a String, Long, Int or Boolean that Room
     * binds directly, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
