/*
 * Runs the VIN lookup cache queries on a Room database. The constructor builds one upsert adapter
 * that pairs an INSERT with an UPDATE matched on cacheKey, and save passes entries to it. get and
 * delete each prepare their SQL, bind the key as parameter 1, step once and close the statement in
 * finally. success is stored as 1 or 0, and resultJson may be NULL.
 */
package zenvolor.vehicle

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "DEPRECATION", "REDUNDANT_NULLABLE", "REMOVAL", "UNUSED_VARIABLE",
    "WRONG_NULLABILITY_FOR_JAVA_OVERRIDE")
public class VinLookupCacheDao_Impl(
  __db: RoomDatabase,
) : VinLookupCacheDao {
  /**
   * Database that all three methods run on. It is set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every save call.
   */
  private val __upsertAdapterOfVinLookupCacheEntry: EntityUpsertAdapter<VinLookupCacheEntry>
  init {
    this.__db = __db
    // Room's upsert adapter runs the insert first and falls back to the update when the insert
    // hits a primary-key conflict.
    this.__upsertAdapterOfVinLookupCacheEntry = EntityUpsertAdapter<VinLookupCacheEntry>(object : EntityInsertAdapter<VinLookupCacheEntry>() {
      protected override fun createQuery(): String = "INSERT INTO `vin_lookup_cache` (`cacheKey`,`resultJson`,`success`,`fetchedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VinLookupCacheEntry) {
        statement.bindText(1, entity.cacheKey)
        val _tmpResultJson: String? = entity.resultJson
        // A null resultJson has to be bound as SQL NULL, because bindText takes only a non-null
        // string.
        if (_tmpResultJson == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpResultJson)
        }
        // SQLite has no boolean column, so true is written as 1 and false as 0.
        val _tmp: Int = if (entity.success) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.fetchedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<VinLookupCacheEntry>() {
      protected override fun createQuery(): String = "UPDATE `vin_lookup_cache` SET `cacheKey` = ?,`resultJson` = ?,`success` = ?,`fetchedAt` = ? WHERE `cacheKey` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VinLookupCacheEntry) {
        statement.bindText(1, entity.cacheKey)
        val _tmpResultJson: String? = entity.resultJson
        if (_tmpResultJson == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpResultJson)
        }
        val _tmp: Int = if (entity.success) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.fetchedAt)
        // The fifth parameter is the WHERE key, so only the row whose key matches the entry's own
        // cacheKey is rewritten.
        statement.bindText(5, entity.cacheKey)
      }
    })
  }

  /**
   * The flags ask for a writable connection inside a transaction.
   */
  public override suspend fun save(entry: VinLookupCacheEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfVinLookupCacheEntry.upsert(_connection, entry)
  }

  public override suspend fun get(cacheKey: String): VinLookupCacheEntry? {
    val _sql: String = "SELECT * FROM vin_lookup_cache WHERE cacheKey = ?"
    // The flags ask for a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cacheKey)
        // Column positions are looked up by name, and a missing column throws instead of reading
        // the wrong index.
        val _columnIndexOfCacheKey: Int = getColumnIndexOrThrow(_stmt, "cacheKey")
        val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
        val _columnIndexOfSuccess: Int = getColumnIndexOrThrow(_stmt, "success")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: VinLookupCacheEntry?
        if (_stmt.step()) {
          val _tmpCacheKey: String
          _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
          val _tmpResultJson: String?
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
          }
          val _tmpSuccess: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSuccess).toInt()
          // Any non-zero value reads as true, for example a stored 1 gives true and a stored 0
          // gives false.
          _tmpSuccess = _tmp != 0
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _result = VinLookupCacheEntry(_tmpCacheKey,_tmpResultJson,_tmpSuccess,_tmpFetchedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(cacheKey: String): Unit {
    val _sql: String = "DELETE FROM vin_lookup_cache WHERE cacheKey = ?"
    // Uses a writable, transactional connection. Deleting a key that has no row changes nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cacheKey)
        // A DELETE returns no rows, so one step executes it completely.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to a String, Long or Boolean without a
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
