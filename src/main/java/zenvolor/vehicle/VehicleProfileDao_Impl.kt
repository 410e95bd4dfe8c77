/*
 * Stores and reads rows of the vehicle_profiles table through a Room database, turning each row
 * into a VehicleProfileEntity with eight columns in a fixed order. Writes go through save, which
 * upserts: it tries an insert first and, on a unique-constraint conflict, runs the update
 * statement against the row with the same profileId. Each read prepares its own statement inside
 * performSuspending, binds one text argument, finds column positions by name, builds entities from
 * the stepped rows and closes the statement in a finally block. Rows with a non-null
 * mergedIntoProfileId are left out by getLiveByVin and are found by their target value in
 * getByMergedInto. The only state shared across calls is the database handle and the upsert
 * adapter, both set once in init.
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

/**
 * Every method is a suspend function that hands its SQL work to performSuspending on the given
 * database, so callers never touch a connection directly.
 */
internal class VehicleProfileDao_Impl(
  __db: RoomDatabase,
) : VehicleProfileDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each save call; it holds the insert half and the update half
   * of the upsert.
   */
  private val __upsertAdapterOfVehicleProfileEntity: EntityUpsertAdapter<VehicleProfileEntity>

  init {
    this.__db = __db
    // The insert adapter is tried first; when the insert hits a unique-constraint conflict, the
    // upsert adapter runs the update adapter for the same entity instead, so saving an existing
    // profileId overwrites that row.
    this.__upsertAdapterOfVehicleProfileEntity = EntityUpsertAdapter<VehicleProfileEntity>(object :
        EntityInsertAdapter<VehicleProfileEntity>() {
      // The column order here sets the bind positions 1 to 8 used in bind below, so adding or
      // reordering a column means changing both in step.
      protected override fun createQuery(): String =
          "INSERT INTO `vehicle_profiles` (`profileId`,`vin`,`updatedAt`,`profileJson`,`type`,`mergedIntoProfileId`,`lastSeenAt`,`expiresAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Positions are 1-based and follow the column list of the INSERT, so position 2 is vin and
      // position 8 is expiresAt.
      protected override fun bind(statement: SQLiteStatement, entity: VehicleProfileEntity) {
        statement.bindText(1, entity.profileId)
        // vin, mergedIntoProfileId and expiresAt are the only nullable fields, and each one is
        // bound as SQL NULL when absent rather than as an empty or zero value.
        val _tmpVin: String? = entity.vin
        if (_tmpVin == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpVin)
        }
        statement.bindLong(3, entity.updatedAt)
        statement.bindText(4, entity.profileJson)
        statement.bindText(5, entity.type)
        val _tmpMergedIntoProfileId: String? = entity.mergedIntoProfileId
        if (_tmpMergedIntoProfileId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMergedIntoProfileId)
        }
        statement.bindLong(7, entity.lastSeenAt)
        // A null expiresAt stays NULL in the table, which the readers below map back to null
        // instead of 0.
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpExpiresAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<VehicleProfileEntity>() {
      // The SET list repeats the same eight columns, and the extra ninth placeholder in the WHERE
      // clause picks which existing row gets overwritten.
      protected override fun createQuery(): String =
          "UPDATE `vehicle_profiles` SET `profileId` = ?,`vin` = ?,`updatedAt` = ?,`profileJson` = ?,`type` = ?,`mergedIntoProfileId` = ?,`lastSeenAt` = ?,`expiresAt` = ? WHERE `profileId` = ?"

      // Positions 1 to 8 are bound exactly as in the insert adapter, so both statements write the
      // same values for one entity.
      protected override fun bind(statement: SQLiteStatement, entity: VehicleProfileEntity) {
        statement.bindText(1, entity.profileId)
        val _tmpVin: String? = entity.vin
        if (_tmpVin == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpVin)
        }
        statement.bindLong(3, entity.updatedAt)
        statement.bindText(4, entity.profileJson)
        statement.bindText(5, entity.type)
        val _tmpMergedIntoProfileId: String? = entity.mergedIntoProfileId
        if (_tmpMergedIntoProfileId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMergedIntoProfileId)
        }
        statement.bindLong(7, entity.lastSeenAt)
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpExpiresAt)
        }
        // The WHERE key is the entity's own profileId. Since position 1 sets profileId to that
        // same value, an update never changes a row's key.
        statement.bindText(9, entity.profileId)
      }
    })
  }

  /**
   * The flags ask for a writable connection (not read-only) and a transaction, so the insert
   * attempt and any fallback update run together as one unit.
   */
  public override suspend fun save(entity: VehicleProfileEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfVehicleProfileEntity.upsert(_connection, entity)
  }

  /**
   * Returns the row whose profileId matches, or null when none does. If several rows matched, only
   * the first one stepped would be read.
   */
  public override suspend fun get(profileId: String): VehicleProfileEntity? {
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE profileId = ?"
    // The flags ask for a read-only connection without a transaction, the same as every other read
    // in this class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        // Positions are looked up by name because SELECT * sets the column order. If the table
        // lacks any of these eight columns, the lookup throws before any row is read.
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfVin: Int = getColumnIndexOrThrow(_stmt, "vin")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProfileJson: Int = getColumnIndexOrThrow(_stmt, "profileJson")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMergedIntoProfileId: Int = getColumnIndexOrThrow(_stmt, "mergedIntoProfileId")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        // At most one step is taken, so the result is either one entity or null.
        val _result: VehicleProfileEntity?
        if (_stmt.step()) {
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpVin: String?
          if (_stmt.isNull(_columnIndexOfVin)) {
            _tmpVin = null
          } else {
            _tmpVin = _stmt.getText(_columnIndexOfVin)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProfileJson: String
          _tmpProfileJson = _stmt.getText(_columnIndexOfProfileJson)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMergedIntoProfileId: String?
          if (_stmt.isNull(_columnIndexOfMergedIntoProfileId)) {
            _tmpMergedIntoProfileId = null
          } else {
            _tmpMergedIntoProfileId = _stmt.getText(_columnIndexOfMergedIntoProfileId)
          }
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          // The isNull check comes before getLong because SQLite reads NULL as 0 through an
          // integer getter. Without it, a missing expiry would come back as 0L instead of null.
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _result = VehicleProfileEntity(_tmpProfileId, _tmpVin, _tmpUpdatedAt, _tmpProfileJson,
              _tmpType, _tmpMergedIntoProfileId, _tmpLastSeenAt, _tmpExpiresAt)
        } else {
          _result = null
        }
        // This value is returned from the lambda and, through performSuspending, from get itself.
        _result
      } finally {
        // Closing the statement in finally frees it even when a getter or the entity constructor
        // throws halfway through a row.
        _stmt.close()
      }
    }
  }

  /**
   * Picks the newest row for a VIN, whether or not it has been merged. For example, with rows at
   * updatedAt 100 and 250, the one at 250 is returned.
   */
  public override suspend fun getByVin(vin: String): VehicleProfileEntity? {
    // The order among rows with equal updatedAt is not fixed by this query. Since vin = ? never
    // matches NULL in SQL, rows with no VIN are never returned.
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE vin = ? ORDER BY updatedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, vin)
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfVin: Int = getColumnIndexOrThrow(_stmt, "vin")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProfileJson: Int = getColumnIndexOrThrow(_stmt, "profileJson")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMergedIntoProfileId: Int = getColumnIndexOrThrow(_stmt, "mergedIntoProfileId")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: VehicleProfileEntity?
        if (_stmt.step()) {
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpVin: String?
          if (_stmt.isNull(_columnIndexOfVin)) {
            _tmpVin = null
          } else {
            _tmpVin = _stmt.getText(_columnIndexOfVin)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProfileJson: String
          _tmpProfileJson = _stmt.getText(_columnIndexOfProfileJson)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMergedIntoProfileId: String?
          if (_stmt.isNull(_columnIndexOfMergedIntoProfileId)) {
            _tmpMergedIntoProfileId = null
          } else {
            _tmpMergedIntoProfileId = _stmt.getText(_columnIndexOfMergedIntoProfileId)
          }
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _result = VehicleProfileEntity(_tmpProfileId, _tmpVin, _tmpUpdatedAt, _tmpProfileJson,
              _tmpType, _tmpMergedIntoProfileId, _tmpLastSeenAt, _tmpExpiresAt)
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
   * Like getAllByVin, but only rows whose mergedIntoProfileId is NULL are kept, newest first. An
   * empty list means the VIN has no such row.
   */
  public override suspend fun getLiveByVin(vin: String): List<VehicleProfileEntity> {
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE vin = ? AND mergedIntoProfileId IS NULL ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, vin)
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfVin: Int = getColumnIndexOrThrow(_stmt, "vin")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProfileJson: Int = getColumnIndexOrThrow(_stmt, "profileJson")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMergedIntoProfileId: Int = getColumnIndexOrThrow(_stmt, "mergedIntoProfileId")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        // The list starts empty and stays empty when no row matches, so callers get an empty list
        // rather than null.
        val _result: MutableList<VehicleProfileEntity> = mutableListOf()
        // Each step moves to the next matching row and returns false once all have been read, so
        // this loop reads the full result set.
        while (_stmt.step()) {
          val _item: VehicleProfileEntity
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpVin: String?
          if (_stmt.isNull(_columnIndexOfVin)) {
            _tmpVin = null
          } else {
            _tmpVin = _stmt.getText(_columnIndexOfVin)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProfileJson: String
          _tmpProfileJson = _stmt.getText(_columnIndexOfProfileJson)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMergedIntoProfileId: String?
          if (_stmt.isNull(_columnIndexOfMergedIntoProfileId)) {
            _tmpMergedIntoProfileId = null
          } else {
            _tmpMergedIntoProfileId = _stmt.getText(_columnIndexOfMergedIntoProfileId)
          }
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _item = VehicleProfileEntity(_tmpProfileId, _tmpVin, _tmpUpdatedAt, _tmpProfileJson,
              _tmpType, _tmpMergedIntoProfileId, _tmpLastSeenAt, _tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row for the VIN, merged or not, sorted by updatedAt descending. getByVin's
   * result is the first element of this list.
   */
  public override suspend fun getAllByVin(vin: String): List<VehicleProfileEntity> {
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE vin = ? ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, vin)
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfVin: Int = getColumnIndexOrThrow(_stmt, "vin")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProfileJson: Int = getColumnIndexOrThrow(_stmt, "profileJson")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMergedIntoProfileId: Int = getColumnIndexOrThrow(_stmt, "mergedIntoProfileId")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<VehicleProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VehicleProfileEntity
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpVin: String?
          if (_stmt.isNull(_columnIndexOfVin)) {
            _tmpVin = null
          } else {
            _tmpVin = _stmt.getText(_columnIndexOfVin)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProfileJson: String
          _tmpProfileJson = _stmt.getText(_columnIndexOfProfileJson)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMergedIntoProfileId: String?
          if (_stmt.isNull(_columnIndexOfMergedIntoProfileId)) {
            _tmpMergedIntoProfileId = null
          } else {
            _tmpMergedIntoProfileId = _stmt.getText(_columnIndexOfMergedIntoProfileId)
          }
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _item = VehicleProfileEntity(_tmpProfileId, _tmpVin, _tmpUpdatedAt, _tmpProfileJson,
              _tmpType, _tmpMergedIntoProfileId, _tmpLastSeenAt, _tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the rows whose mergedIntoProfileId equals target. A target that nothing points to gives
   * an empty list.
   */
  public override suspend fun getByMergedInto(target: String): List<VehicleProfileEntity> {
    // With no ORDER BY clause, the order of the returned rows is not fixed, so callers that need a
    // stable order must sort the result themselves.
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE mergedIntoProfileId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, target)
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfVin: Int = getColumnIndexOrThrow(_stmt, "vin")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProfileJson: Int = getColumnIndexOrThrow(_stmt, "profileJson")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMergedIntoProfileId: Int = getColumnIndexOrThrow(_stmt, "mergedIntoProfileId")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<VehicleProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VehicleProfileEntity
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpVin: String?
          if (_stmt.isNull(_columnIndexOfVin)) {
            _tmpVin = null
          } else {
            _tmpVin = _stmt.getText(_columnIndexOfVin)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProfileJson: String
          _tmpProfileJson = _stmt.getText(_columnIndexOfProfileJson)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMergedIntoProfileId: String?
          if (_stmt.isNull(_columnIndexOfMergedIntoProfileId)) {
            _tmpMergedIntoProfileId = null
          } else {
            _tmpMergedIntoProfileId = _stmt.getText(_columnIndexOfMergedIntoProfileId)
          }
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _item = VehicleProfileEntity(_tmpProfileId, _tmpVin, _tmpUpdatedAt, _tmpProfileJson,
              _tmpType, _tmpMergedIntoProfileId, _tmpLastSeenAt, _tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a writable transaction like save. Deleting a profileId that does not exist changes
   * nothing and raises no error.
   */
  public override suspend fun delete(profileId: String): Unit {
    val _sql: String = "DELETE FROM vehicle_profiles WHERE profileId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        // One step runs the DELETE. Its result is ignored because the statement returns no rows.
        _stmt.step()
      } finally {
        // Closed in finally so the prepared statement is freed even if the step throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a String or a Long, so no type
     * converter is used anywhere in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
