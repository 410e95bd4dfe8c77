/*
 * Implements UnsupportedSensorDao on the given RoomDatabase. Writes and one-shot reads run their
 * SQL through performSuspending on a connection it supplies, and observeCommands runs the same
 * read through createFlow. Every prepared statement is closed in a finally block, so a failing
 * step still releases it. Both reads share readCommands.
 */
package zenvolor.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class UnsupportedSensorDao_Impl(
  __db: RoomDatabase,
) : UnsupportedSensorDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Since id is the primary key, OR REPLACE makes a second upsert with the same id overwrite the
   * row instead of failing. Bind indices 1 to 4 must follow the column order in the query.
   */
  private val __insertAdapterOfUnsupportedSensorRecord: EntityInsertAdapter<UnsupportedSensorRecord> = object : EntityInsertAdapter<UnsupportedSensorRecord>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `unsupported_sensor` (`id`,`vehicleKey`,`command`,`confirmedAt`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: UnsupportedSensorRecord) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.vehicleKey)
      statement.bindText(3, entity.command)
      statement.bindLong(4, entity.confirmedAt)
    }
  }

  public override suspend fun upsert(record: UnsupportedSensorRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUnsupportedSensorRecord.insert(_connection, record)
  }

  public override fun observeCommands(vehicleKey: String): Flow<List<String>> {
    val _sql: String = "SELECT command FROM unsupported_sensor WHERE vehicleKey = ?"
    // The query is rerun and a new list emitted whenever unsupported_sensor, the table named here,
    // is written.
    return createFlow(__db, false, arrayOf("unsupported_sensor")) { _connection ->
      readCommands(_connection.prepare(_sql), vehicleKey)
    }
  }

  public override suspend fun getCommands(vehicleKey: String): List<String> {
    val _sql: String = "SELECT command FROM unsupported_sensor WHERE vehicleKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      readCommands(_connection.prepare(_sql), vehicleKey)
    }
  }

  /**
   * Collects column 0 of every matching row. There is no ORDER BY, so the order is whatever SQLite
   * returns, and a vehicle with no rows yields an empty list.
   */
  private fun readCommands(_stmt: SQLiteStatement, vehicleKey: String): List<String> {
    try {
      _stmt.bindText(1, vehicleKey)
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getText(0))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * An id with no matching row deletes nothing and raises no error.
   */
  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM unsupported_sensor WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row for this vehicle key and leaves other vehicles' rows untouched.
   */
  public override suspend fun deleteAll(vehicleKey: String): Unit {
    val _sql: String = "DELETE FROM unsupported_sensor WHERE vehicleKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, vehicleKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
