/*
 * Stores and reads reasoning entries in the `reasoning_entries` SQLite table through Room,
 * implementing ReasoningDao. Each method runs its SQL inside performSuspending: reads on a
 * read-only connection with no transaction, and writes on a writable connection inside a
 * transaction. Inserts go through one adapter that binds entry fields to numbered parameters, and
 * both lookups rebuild entries column by column. One converter instance turns the trend list and
 * the recommendation into text for storage and back again on reads. The two age-based methods
 * share the same strict `createdAt < cutoff` rule.
 */
package zenvolor.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import zenvolor.reasoning.LikelyFixRecommendation
import zenvolor.reasoning.ReasoningEntry
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ReasoningDao_Impl(
  private val db: RoomDatabase,
) : ReasoningDao {
  /**
   * This one converter instance is shared by the insert adapter and both readers. Its to- and
   * from- conversions must round-trip, or an entry read back will differ from the one written.
   */
  private val __zenvoLorTypeConverters: ZenvoLorTypeConverters = ZenvoLorTypeConverters()

  private val __insertAdapterOfReasoningEntry: EntityInsertAdapter<ReasoningEntry> = object :
      EntityInsertAdapter<ReasoningEntry>() {
    // The column list and placeholders are positional, so `?` number n receives whatever bind()
    // puts at index n. A row that clashes on a key or unique constraint is replaced rather than
    // rejected.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `reasoning_entries` (`entryId`,`dtcCode`,`vehicleProfileId`,`occurrenceCount`,`wasClearedAndReturned`,`relatedTrends`,`recommendation`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ReasoningEntry) {
      statement.bindText(1, entity.entryId)
      statement.bindText(2, entity.dtcCode)
      statement.bindText(3, entity.vehicleProfileId)
      statement.bindLong(4, entity.occurrenceCount.toLong())
      // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers treat any
      // nonzero value as true.
      val _tmp: Int = if (entity.wasClearedAndReturned) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      // relatedTrends and recommendation are both saved as text produced by the converter.
      // findByDtc and findAll decode them with the matching to- methods.
      statement.bindText(6, __zenvoLorTypeConverters.fromStringList(entity.relatedTrends))
      statement.bindText(7, __zenvoLorTypeConverters.fromLikelyFixRecommendation(entity.recommendation))
      statement.bindLong(8, entity.createdAt)
    }
  }

  /**
   * The insert runs in a writable transaction. Because of OR REPLACE, calling it again with the
   * same key overwrites the row instead of adding a second one.
   */
  public override suspend fun insert(entry: ReasoningEntry): Unit = performSuspending(db, false,
      true) { _connection ->
    __insertAdapterOfReasoningEntry.insert(_connection, entry)
  }

  public override suspend fun findByDtc(dtcCode: String, vehicleProfileId: String): ReasoningEntry?
      {
    // LIMIT 1 has no ORDER BY. If several rows share a dtcCode and vehicleProfileId, which one is
    // returned is not fixed.
    val _sql: String = "SELECT * FROM reasoning_entries WHERE dtcCode = ? AND vehicleProfileId = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dtcCode)
        _argIndex = 2
        _stmt.bindText(_argIndex, vehicleProfileId)
        // Columns are found by name, so the column order of SELECT * does not matter. A missing
        // column throws before any row is read.
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entryId")
        val _columnIndexOfDtcCode: Int = getColumnIndexOrThrow(_stmt, "dtcCode")
        val _columnIndexOfVehicleProfileId: Int = getColumnIndexOrThrow(_stmt, "vehicleProfileId")
        val _columnIndexOfOccurrenceCount: Int = getColumnIndexOrThrow(_stmt, "occurrenceCount")
        val _columnIndexOfWasClearedAndReturned: Int = getColumnIndexOrThrow(_stmt,
            "wasClearedAndReturned")
        val _columnIndexOfRelatedTrends: Int = getColumnIndexOrThrow(_stmt, "relatedTrends")
        val _columnIndexOfRecommendation: Int = getColumnIndexOrThrow(_stmt, "recommendation")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ReasoningEntry?
        if (_stmt.step()) {
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpDtcCode: String
          _tmpDtcCode = _stmt.getText(_columnIndexOfDtcCode)
          val _tmpVehicleProfileId: String
          _tmpVehicleProfileId = _stmt.getText(_columnIndexOfVehicleProfileId)
          val _tmpOccurrenceCount: Int
          _tmpOccurrenceCount = _stmt.getLong(_columnIndexOfOccurrenceCount).toInt()
          val _tmpWasClearedAndReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWasClearedAndReturned).toInt()
          // For example, a stored 2 reads as true and a stored 0 reads as false.
          _tmpWasClearedAndReturned = _tmp != 0
          val _tmpRelatedTrends: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfRelatedTrends)
          _tmpRelatedTrends = __zenvoLorTypeConverters.toStringList(_tmp_1)
          val _tmpRecommendation: LikelyFixRecommendation
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfRecommendation)
          _tmpRecommendation = __zenvoLorTypeConverters.toLikelyFixRecommendation(_tmp_2)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ReasoningEntry(_tmpEntryId,_tmpDtcCode,_tmpVehicleProfileId,_tmpOccurrenceCount,_tmpWasClearedAndReturned,_tmpRelatedTrends,_tmpRecommendation,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All matching rows are returned in no fixed order. If the vehicle has no entries, the result is
   * an empty list.
   */
  public override suspend fun findAll(vehicleProfileId: String): List<ReasoningEntry> {
    val _sql: String = "SELECT * FROM reasoning_entries WHERE vehicleProfileId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, vehicleProfileId)
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entryId")
        val _columnIndexOfDtcCode: Int = getColumnIndexOrThrow(_stmt, "dtcCode")
        val _columnIndexOfVehicleProfileId: Int = getColumnIndexOrThrow(_stmt, "vehicleProfileId")
        val _columnIndexOfOccurrenceCount: Int = getColumnIndexOrThrow(_stmt, "occurrenceCount")
        val _columnIndexOfWasClearedAndReturned: Int = getColumnIndexOrThrow(_stmt,
            "wasClearedAndReturned")
        val _columnIndexOfRelatedTrends: Int = getColumnIndexOrThrow(_stmt, "relatedTrends")
        val _columnIndexOfRecommendation: Int = getColumnIndexOrThrow(_stmt, "recommendation")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ReasoningEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReasoningEntry
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpDtcCode: String
          _tmpDtcCode = _stmt.getText(_columnIndexOfDtcCode)
          val _tmpVehicleProfileId: String
          _tmpVehicleProfileId = _stmt.getText(_columnIndexOfVehicleProfileId)
          val _tmpOccurrenceCount: Int
          _tmpOccurrenceCount = _stmt.getLong(_columnIndexOfOccurrenceCount).toInt()
          val _tmpWasClearedAndReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWasClearedAndReturned).toInt()
          _tmpWasClearedAndReturned = _tmp != 0
          val _tmpRelatedTrends: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfRelatedTrends)
          _tmpRelatedTrends = __zenvoLorTypeConverters.toStringList(_tmp_1)
          val _tmpRecommendation: LikelyFixRecommendation
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfRecommendation)
          _tmpRecommendation = __zenvoLorTypeConverters.toLikelyFixRecommendation(_tmp_2)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              ReasoningEntry(_tmpEntryId,_tmpDtcCode,_tmpVehicleProfileId,_tmpOccurrenceCount,_tmpWasClearedAndReturned,_tmpRelatedTrends,_tmpRecommendation,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countOlderThan(cutoff: Long): Int {
    // The comparison is strict. With a cutoff of 1000, an entry with createdAt 999 is counted,
    // while one with createdAt 1000 is not.
    val _sql: String = "SELECT COUNT(*) FROM reasoning_entries WHERE createdAt < ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        val _result: Int
        // COUNT(*) yields one row even when the table is empty. The 0 branch only covers a step
        // that returns no row.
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
   * If no entryId matches, nothing is deleted and no error is raised. The method does not report
   * how many rows were removed.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM reasoning_entries WHERE entryId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This uses the same `createdAt < cutoff` test as countOlderThan. When no writes happen in
   * between, that count equals the number of rows this method removes.
   */
  public override suspend fun deleteOlderThan(cutoff: Long): Unit {
    val _sql: String = "DELETE FROM reasoning_entries WHERE createdAt < ?"
    return performSuspending(db, false, true) { _connection ->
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
     * Returns an empty list, so no converter classes are reported through this method.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
