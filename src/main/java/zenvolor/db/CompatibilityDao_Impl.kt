/*
 * Implements the compatibility-record data access on a Room database, moving CompatibilityRecord
 * values to and from the compatibility_records table. Writes go through one prepared insert
 * adapter that binds the ten columns in a fixed order. One shared converter instance turns enums
 * into text, and the Boolean is stored as 0 or 1. Reads prepare a SELECT, find each column by name
 * and rebuild records through the reverse conversions. Every call runs inside performSuspending,
 * with writes in a writable transaction and reads read-only, and each prepared statement is closed
 * in a finally block.
 */
package zenvolor.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.compatibility.CompatibilityRecord
import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.DiagnosticConnectorType
import zenvolor.domain.VehicleCategory
import kotlin.reflect.KClass

/**
 * Keeps the database, the insert adapter and the converter for its whole life and holds no other
 * state, so each call is independent of earlier ones.
 */
internal class CompatibilityDao_Impl(
  __db: RoomDatabase,
) : CompatibilityDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert, so the insert SQL and its binding logic live in
   * one place.
   */
  private val __insertAdapterOfCompatibilityRecord: EntityInsertAdapter<CompatibilityRecord>

  /**
   * One converter instance is shared by the adapter and every read path, so the text written for
   * an enum is parsed back by the same mapping.
   */
  private val __zenvoLorTypeConverters: ZenvoLorTypeConverters = ZenvoLorTypeConverters()

  init {
    this.__db = __db
    // The anonymous adapter uses the converter field, which is already set because property
    // initialisers declared above this init block run before it.
    this.__insertAdapterOfCompatibilityRecord = object : EntityInsertAdapter<CompatibilityRecord>() {
      // INSERT OR REPLACE means a row that clashes with an existing key is replaced rather than
      // causing a failure, so inserting the same record twice leaves one row holding the newer
      // values. The ten placeholders match the column list position by position.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `compatibility_records` (`recordId`,`vehicleCategory`,`connectorType`,`protocolFamily`,`adapterProfileId`,`supportedSignalCount`,`unsupportedSignalCount`,`isMotorcycleBeta`,`confidence`,`recordedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CompatibilityRecord) {
        statement.bindText(1, entity.recordId)
        // Enum fields are stored as the converter's text, so renaming an enum constant makes older
        // rows fail when the read path converts them back.
        val _tmp: String = __zenvoLorTypeConverters.fromVehicleCategory(entity.vehicleCategory)
        statement.bindText(2, _tmp)
        val _tmp_1: String = __zenvoLorTypeConverters.fromDiagnosticConnectorType(entity.connectorType)
        statement.bindText(3, _tmp_1)
        val _tmp_2: String = __zenvoLorTypeConverters.fromDiagnosticProtocolFamily(entity.protocolFamily)
        statement.bindText(4, _tmp_2)
        statement.bindText(5, entity.adapterProfileId)
        // bindLong takes only Long, so the Int counts are widened here, and the reads narrow them
        // back with toInt.
        statement.bindLong(6, entity.supportedSignalCount.toLong())
        statement.bindLong(7, entity.unsupportedSignalCount.toLong())
        // True is stored as 1 and false as 0.
        val _tmp_3: Int = if (entity.isMotorcycleBeta) 1 else 0
        statement.bindLong(8, _tmp_3.toLong())
        val _tmp_4: String = __zenvoLorTypeConverters.fromConfidenceLevel(entity.confidence)
        statement.bindText(9, _tmp_4)
        statement.bindLong(10, entity.recordedAt)
      }
    }
  }

  /**
   * Runs the adapter inside a writable transaction, where the adapter binds the record and
   * executes the insert on the given connection.
   */
  public override suspend fun insert(record: CompatibilityRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCompatibilityRecord.insert(_connection, record)
  }

  /**
   * Returns every row in the table, in whatever order SQLite yields them because the query has no
   * ORDER BY. An empty table gives an empty list.
   */
  public override suspend fun getAll(): List<CompatibilityRecord> {
    val _sql: String = "SELECT * FROM compatibility_records"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per query instead of being assumed from SELECT
        // *, so a missing column throws here before any row is read.
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfVehicleCategory: Int = getColumnIndexOrThrow(_stmt, "vehicleCategory")
        val _columnIndexOfConnectorType: Int = getColumnIndexOrThrow(_stmt, "connectorType")
        val _columnIndexOfProtocolFamily: Int = getColumnIndexOrThrow(_stmt, "protocolFamily")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfSupportedSignalCount: Int = getColumnIndexOrThrow(_stmt, "supportedSignalCount")
        val _columnIndexOfUnsupportedSignalCount: Int = getColumnIndexOrThrow(_stmt, "unsupportedSignalCount")
        val _columnIndexOfIsMotorcycleBeta: Int = getColumnIndexOrThrow(_stmt, "isMotorcycleBeta")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _result: MutableList<CompatibilityRecord> = mutableListOf()
        // step returns true for each row and false once the results run out, so the loop builds
        // one record per row.
        while (_stmt.step()) {
          val _item: CompatibilityRecord
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpVehicleCategory: VehicleCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfVehicleCategory)
          // The converter uses valueOf, which throws on text that is not a current constant name.
          // That aborts the whole read, but the finally block still closes the statement.
          _tmpVehicleCategory = __zenvoLorTypeConverters.toVehicleCategory(_tmp)
          val _tmpConnectorType: DiagnosticConnectorType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfConnectorType)
          _tmpConnectorType = __zenvoLorTypeConverters.toDiagnosticConnectorType(_tmp_1)
          val _tmpProtocolFamily: DiagnosticProtocolFamily
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfProtocolFamily)
          _tmpProtocolFamily = __zenvoLorTypeConverters.toDiagnosticProtocolFamily(_tmp_2)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpSupportedSignalCount: Int
          // Counts come back as Long and are narrowed with toInt, which keeps only the low 32
          // bits, so stored counts must fit in Int.
          _tmpSupportedSignalCount = _stmt.getLong(_columnIndexOfSupportedSignalCount).toInt()
          val _tmpUnsupportedSignalCount: Int
          _tmpUnsupportedSignalCount = _stmt.getLong(_columnIndexOfUnsupportedSignalCount).toInt()
          val _tmpIsMotorcycleBeta: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsMotorcycleBeta).toInt()
          // Any non-zero stored value, for example 1 or 2, reads as true, and only 0 reads as
          // false.
          _tmpIsMotorcycleBeta = _tmp_3 != 0
          val _tmpConfidence: ConfidenceLevel
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfConfidence)
          _tmpConfidence = __zenvoLorTypeConverters.toConfidenceLevel(_tmp_4)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          // Arguments are passed by position, so reordering CompatibilityRecord's constructor
          // parameters needs the same change here.
          _item = CompatibilityRecord(_tmpRecordId,_tmpVehicleCategory,_tmpConnectorType,_tmpProtocolFamily,_tmpAdapterProfileId,_tmpSupportedSignalCount,_tmpUnsupportedSignalCount,_tmpIsMotorcycleBeta,_tmpConfidence,_tmpRecordedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finishes or a column lookup
        // or conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as getAll but keeps only rows whose adapterProfileId equals id. When
   * nothing matches, the result is an empty list.
   */
  public override suspend fun findByAdapter(id: String): List<CompatibilityRecord> {
    val _sql: String = "SELECT * FROM compatibility_records WHERE adapterProfileId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfVehicleCategory: Int = getColumnIndexOrThrow(_stmt, "vehicleCategory")
        val _columnIndexOfConnectorType: Int = getColumnIndexOrThrow(_stmt, "connectorType")
        val _columnIndexOfProtocolFamily: Int = getColumnIndexOrThrow(_stmt, "protocolFamily")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfSupportedSignalCount: Int = getColumnIndexOrThrow(_stmt, "supportedSignalCount")
        val _columnIndexOfUnsupportedSignalCount: Int = getColumnIndexOrThrow(_stmt, "unsupportedSignalCount")
        val _columnIndexOfIsMotorcycleBeta: Int = getColumnIndexOrThrow(_stmt, "isMotorcycleBeta")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _result: MutableList<CompatibilityRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: CompatibilityRecord
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpVehicleCategory: VehicleCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfVehicleCategory)
          _tmpVehicleCategory = __zenvoLorTypeConverters.toVehicleCategory(_tmp)
          val _tmpConnectorType: DiagnosticConnectorType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfConnectorType)
          _tmpConnectorType = __zenvoLorTypeConverters.toDiagnosticConnectorType(_tmp_1)
          val _tmpProtocolFamily: DiagnosticProtocolFamily
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfProtocolFamily)
          _tmpProtocolFamily = __zenvoLorTypeConverters.toDiagnosticProtocolFamily(_tmp_2)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpSupportedSignalCount: Int
          _tmpSupportedSignalCount = _stmt.getLong(_columnIndexOfSupportedSignalCount).toInt()
          val _tmpUnsupportedSignalCount: Int
          _tmpUnsupportedSignalCount = _stmt.getLong(_columnIndexOfUnsupportedSignalCount).toInt()
          val _tmpIsMotorcycleBeta: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsMotorcycleBeta).toInt()
          _tmpIsMotorcycleBeta = _tmp_3 != 0
          val _tmpConfidence: ConfidenceLevel
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfConfidence)
          _tmpConfidence = __zenvoLorTypeConverters.toConfidenceLevel(_tmp_4)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          _item = CompatibilityRecord(_tmpRecordId,_tmpVehicleCategory,_tmpConnectorType,_tmpProtocolFamily,_tmpAdapterProfileId,_tmpSupportedSignalCount,_tmpUnsupportedSignalCount,_tmpIsMotorcycleBeta,_tmpConfidence,_tmpRecordedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to n records with the smallest recordedAt, oldest first. For rows recorded at 5, 1,
   * 9 and 2 with n = 3, it returns the rows at 1, 2 and 5.
   */
  public override suspend fun getOldest(n: Int): List<CompatibilityRecord> {
    // Rows that share a recordedAt value have no defined order among themselves, so which of them
    // fall inside the limit can vary.
    val _sql: String = "SELECT * FROM compatibility_records ORDER BY recordedAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // n fills the LIMIT placeholder: a value of 0 returns nothing, and SQLite treats a
        // negative limit as no limit, so every row comes back in order.
        _stmt.bindLong(_argIndex, n.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfVehicleCategory: Int = getColumnIndexOrThrow(_stmt, "vehicleCategory")
        val _columnIndexOfConnectorType: Int = getColumnIndexOrThrow(_stmt, "connectorType")
        val _columnIndexOfProtocolFamily: Int = getColumnIndexOrThrow(_stmt, "protocolFamily")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfSupportedSignalCount: Int = getColumnIndexOrThrow(_stmt, "supportedSignalCount")
        val _columnIndexOfUnsupportedSignalCount: Int = getColumnIndexOrThrow(_stmt, "unsupportedSignalCount")
        val _columnIndexOfIsMotorcycleBeta: Int = getColumnIndexOrThrow(_stmt, "isMotorcycleBeta")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _result: MutableList<CompatibilityRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: CompatibilityRecord
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpVehicleCategory: VehicleCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfVehicleCategory)
          _tmpVehicleCategory = __zenvoLorTypeConverters.toVehicleCategory(_tmp)
          val _tmpConnectorType: DiagnosticConnectorType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfConnectorType)
          _tmpConnectorType = __zenvoLorTypeConverters.toDiagnosticConnectorType(_tmp_1)
          val _tmpProtocolFamily: DiagnosticProtocolFamily
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfProtocolFamily)
          _tmpProtocolFamily = __zenvoLorTypeConverters.toDiagnosticProtocolFamily(_tmp_2)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpSupportedSignalCount: Int
          _tmpSupportedSignalCount = _stmt.getLong(_columnIndexOfSupportedSignalCount).toInt()
          val _tmpUnsupportedSignalCount: Int
          _tmpUnsupportedSignalCount = _stmt.getLong(_columnIndexOfUnsupportedSignalCount).toInt()
          val _tmpIsMotorcycleBeta: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsMotorcycleBeta).toInt()
          _tmpIsMotorcycleBeta = _tmp_3 != 0
          val _tmpConfidence: ConfidenceLevel
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfConfidence)
          _tmpConfidence = __zenvoLorTypeConverters.toConfidenceLevel(_tmp_4)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          _item = CompatibilityRecord(_tmpRecordId,_tmpVehicleCategory,_tmpConnectorType,_tmpProtocolFamily,_tmpAdapterProfileId,_tmpSupportedSignalCount,_tmpUnsupportedSignalCount,_tmpIsMotorcycleBeta,_tmpConfidence,_tmpRecordedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM compatibility_records"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table, giving 0 there; the else branch is a
        // fallback for when no row is produced.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows strictly older than cutoff: with cutoff 100, a row at 99 is counted and a row at
   * 100 is not. Called before deleteOlderThan with the same cutoff, it gives the number of rows
   * that delete will remove, provided nothing is written in between.
   */
  public override suspend fun countOlderThan(cutoff: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM compatibility_records WHERE recordedAt < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with the given recordId; an id with no matching row leaves the table
   * unchanged.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM compatibility_records WHERE recordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE, and its result is not used because a DELETE returns
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row with recordedAt below cutoff, using the same strict comparison as
   * countOlderThan, so a row exactly at the cutoff survives.
   */
  public override suspend fun deleteOlderThan(cutoff: Long): Unit {
    val _sql: String = "DELETE FROM compatibility_records WHERE recordedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, because the converter this class needs is created by its own field
     * rather than supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
