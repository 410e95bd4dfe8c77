/*
 * Implements the garage slot DAO on a RoomDatabase with prepared SQLite statements. Every write
 * goes through one upsert adapter that pairs an INSERT with an UPDATE keyed on slotIndex. Reads
 * borrow a connection from performSuspending, map rows to GarageSlot by column name, and close the
 * statement in a finally block. The checked save and delete run the interface's default bodies
 * inside performInTransactionSuspending, so both requireCurrent calls and the write share one
 * transaction, and an exception thrown by the second check leaves that transaction before it
 * completes.
 */
package zenvolor.garage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
  "ArrayInDataClass",
  "EnumEntryName",
  "RemoveRedundantQualifierName",
  "UNCHECKED_CAST",
  "UNUSED_ANONYMOUS_PARAMETER"
)
public class GarageSlotDao_Impl(
  __db: RoomDatabase,
) : GarageSlotDao {
  private val __db: RoomDatabase

  /**
   * Upsert tries the INSERT first and runs the UPDATE when the insert hits a uniqueness conflict,
   * so saving an existing slotIndex replaces that row instead of failing.
   */
  private val __upsertAdapterOfGarageSlot: EntityUpsertAdapter<GarageSlot>
  init {
    this.__db = __db
    this.__upsertAdapterOfGarageSlot = EntityUpsertAdapter<GarageSlot>(object : EntityInsertAdapter<GarageSlot>() {
      protected override fun createQuery(): String =
          "INSERT INTO `garage_slots` (`slotIndex`,`name`,`snapshotJson`,`savedAt`,`profileId`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GarageSlot) {
        statement.bindLong(1, entity.slotIndex.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.snapshotJson)
        statement.bindLong(4, entity.savedAt)
        val _tmpProfileId: String? = entity.profileId
        // profileId is the only nullable column, so position 5 gets an explicit NULL and does not
        // go through bindText.
        if (_tmpProfileId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProfileId)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<GarageSlot>() {
      protected override fun createQuery(): String =
          "UPDATE `garage_slots` SET `slotIndex` = ?,`name` = ?,`snapshotJson` = ?,`savedAt` = ?,`profileId` = ? WHERE `slotIndex` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GarageSlot) {
        statement.bindLong(1, entity.slotIndex.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.snapshotJson)
        statement.bindLong(4, entity.savedAt)
        val _tmpProfileId: String? = entity.profileId
        if (_tmpProfileId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProfileId)
        }
        // Position 6 fills the WHERE clause with the same slotIndex as position 1. The UPDATE
        // therefore rewrites exactly the row whose key collided, and the key itself does not
        // change.
        statement.bindLong(6, entity.slotIndex.toLong())
      }
    })
  }

  public override suspend fun saveChecked(slot: GarageSlot, requireCurrent: () -> Unit): Unit = performInTransactionSuspending(__db) {
    super@GarageSlotDao_Impl.saveChecked(slot, requireCurrent)
  }

  public override suspend fun deleteChecked(index: Int, requireCurrent: () -> Unit): Unit = performInTransactionSuspending(__db) {
    super@GarageSlotDao_Impl.deleteChecked(index, requireCurrent)
  }

  /**
   * The flags ask for a writable connection inside a transaction, because the upsert may run two
   * statements that must succeed or fail together.
   */
  public override suspend fun save(slot: GarageSlot): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfGarageSlot.upsert(_connection, slot)
  }

  public override suspend fun getAll(): List<GarageSlot> {
    val _sql: String = "SELECT * FROM garage_slots ORDER BY slotIndex ASC"
    // A read-only connection without a transaction is enough here, because only a single SELECT
    // runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name once, before the row loop, so the column order of
        // SELECT * does not matter. A renamed or missing column throws here instead of producing
        // misread data.
        val _columnIndexOfSlotIndex: Int = getColumnIndexOrThrow(_stmt, "slotIndex")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshotJson")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _result: MutableList<GarageSlot> = mutableListOf()
        while (_stmt.step()) {
          val _item: GarageSlot
          val _tmpSlotIndex: Int
          // slotIndex is read as a 64-bit integer and narrowed with toInt. A stored value outside
          // the Int range would wrap rather than fail.
          _tmpSlotIndex = _stmt.getLong(_columnIndexOfSlotIndex).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpProfileId: String?
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _tmpProfileId = null
          } else {
            _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          }
          _item = GarageSlot(_tmpSlotIndex,_tmpName,_tmpSnapshotJson,_tmpSavedAt,_tmpProfileId)
          _result.add(_item)
        }
        // An empty table yields an empty list, never null. Rows arrive in ascending slotIndex
        // order, for example 0, 2, 5.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(index: Int): GarageSlot? {
    val _sql: String = "SELECT * FROM garage_slots WHERE slotIndex = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, index.toLong())
        _argIndex = 2
        val _columnIndexOfSlotIndex: Int = getColumnIndexOrThrow(_stmt, "slotIndex")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshotJson")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _result: GarageSlot?
        if (_stmt.step()) {
          val _tmpSlotIndex: Int
          _tmpSlotIndex = _stmt.getLong(_columnIndexOfSlotIndex).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpProfileId: String?
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _tmpProfileId = null
          } else {
            _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          }
          _result = GarageSlot(_tmpSlotIndex,_tmpName,_tmpSnapshotJson,_tmpSavedAt,_tmpProfileId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(index: Int): Unit {
    val _sql: String = "DELETE FROM garage_slots WHERE slotIndex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, index.toLong())
        // step executes the DELETE. An index with no row deletes nothing and does not throw.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to an Int, Long or String without a
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
