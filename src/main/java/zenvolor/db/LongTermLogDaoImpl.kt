package zenvolor.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import zenvolor.logging.LoggedSignalSample
import zenvolor.logging.LongTermLogEntry
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LongTermLogDao_Impl(
  private val db: RoomDatabase,
) : LongTermLogDao {
  private val zenvoLorTypeConverters: ZenvoLorTypeConverters = ZenvoLorTypeConverters()

  private val __insertAdapterOfLongTermLogEntry: EntityInsertAdapter<LongTermLogEntry> = object :
      EntityInsertAdapter<LongTermLogEntry>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `long_term_log` (`entryId`,`sessionId`,`startedAt`,`endedAt`,`signalSamples`,`activeDtcCodes`,`pendingDtcCodes`,`milOn`,`vehicleProfileId`,`adapterProfileId`,`isMotorcycleBeta`,`totalAcceptedSamples`,`totalPrunedSamples`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LongTermLogEntry) {
      statement.bindText(1, entity.entryId)
      statement.bindText(2, entity.sessionId)
      statement.bindLong(3, entity.startedAt)
      val _tmpEndedAt: Long? = entity.endedAt
      if (_tmpEndedAt == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpEndedAt)
      }
      statement.bindText(5, zenvoLorTypeConverters.fromLoggedSignalSampleList(entity.signalSamples))
      statement.bindText(6, zenvoLorTypeConverters.fromStringList(entity.activeDtcCodes))
      statement.bindText(7, zenvoLorTypeConverters.fromStringList(entity.pendingDtcCodes))
      statement.bindLong(8, if (entity.milOn) 1L else 0L)
      statement.bindText(9, entity.vehicleProfileId)
      statement.bindText(10, entity.adapterProfileId)
      statement.bindLong(11, if (entity.isMotorcycleBeta) 1L else 0L)
      statement.bindLong(12, entity.totalAcceptedSamples)
      statement.bindLong(13, entity.totalPrunedSamples)
    }
  }

  public override suspend fun insert(entry: LongTermLogEntry): Unit = performSuspending(db, false,
      true) { _connection ->
    __insertAdapterOfLongTermLogEntry.insert(_connection, entry)
  }

  public override suspend fun getAll(): List<LongTermLogEntry> {
    val _sql: String = "SELECT * FROM long_term_log"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entryId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfSignalSamples: Int = getColumnIndexOrThrow(_stmt, "signalSamples")
        val _columnIndexOfActiveDtcCodes: Int = getColumnIndexOrThrow(_stmt, "activeDtcCodes")
        val _columnIndexOfPendingDtcCodes: Int = getColumnIndexOrThrow(_stmt, "pendingDtcCodes")
        val _columnIndexOfMilOn: Int = getColumnIndexOrThrow(_stmt, "milOn")
        val _columnIndexOfVehicleProfileId: Int = getColumnIndexOrThrow(_stmt, "vehicleProfileId")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfIsMotorcycleBeta: Int = getColumnIndexOrThrow(_stmt, "isMotorcycleBeta")
        val _columnIndexOfTotalAcceptedSamples: Int = getColumnIndexOrThrow(_stmt,
            "totalAcceptedSamples")
        val _columnIndexOfTotalPrunedSamples: Int = getColumnIndexOrThrow(_stmt,
            "totalPrunedSamples")
        val _result: MutableList<LongTermLogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: LongTermLogEntry
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpSignalSamples: List<LoggedSignalSample>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSignalSamples)
          _tmpSignalSamples = zenvoLorTypeConverters.toLoggedSignalSampleList(_tmp)
          val _tmpActiveDtcCodes: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfActiveDtcCodes)
          _tmpActiveDtcCodes = zenvoLorTypeConverters.toStringList(_tmp_1)
          val _tmpPendingDtcCodes: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPendingDtcCodes)
          _tmpPendingDtcCodes = zenvoLorTypeConverters.toStringList(_tmp_2)
          val _tmpMilOn: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfMilOn).toInt()
          _tmpMilOn = _tmp_3 != 0
          val _tmpVehicleProfileId: String
          _tmpVehicleProfileId = _stmt.getText(_columnIndexOfVehicleProfileId)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpIsMotorcycleBeta: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsMotorcycleBeta).toInt()
          _tmpIsMotorcycleBeta = _tmp_4 != 0
          val _tmpTotalAcceptedSamples: Long
          _tmpTotalAcceptedSamples = _stmt.getLong(_columnIndexOfTotalAcceptedSamples)
          val _tmpTotalPrunedSamples: Long
          _tmpTotalPrunedSamples = _stmt.getLong(_columnIndexOfTotalPrunedSamples)
          _item = LongTermLogEntry(_tmpEntryId,_tmpSessionId,_tmpStartedAt,_tmpEndedAt,_tmpSignalSamples,_tmpActiveDtcCodes,_tmpPendingDtcCodes,_tmpMilOn,_tmpVehicleProfileId,_tmpAdapterProfileId,_tmpIsMotorcycleBeta,_tmpTotalAcceptedSamples,_tmpTotalPrunedSamples)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findBySession(sessionId: String): List<LongTermLogEntry> {
    val _sql: String = "SELECT * FROM long_term_log WHERE sessionId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entryId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfSignalSamples: Int = getColumnIndexOrThrow(_stmt, "signalSamples")
        val _columnIndexOfActiveDtcCodes: Int = getColumnIndexOrThrow(_stmt, "activeDtcCodes")
        val _columnIndexOfPendingDtcCodes: Int = getColumnIndexOrThrow(_stmt, "pendingDtcCodes")
        val _columnIndexOfMilOn: Int = getColumnIndexOrThrow(_stmt, "milOn")
        val _columnIndexOfVehicleProfileId: Int = getColumnIndexOrThrow(_stmt, "vehicleProfileId")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfIsMotorcycleBeta: Int = getColumnIndexOrThrow(_stmt, "isMotorcycleBeta")
        val _columnIndexOfTotalAcceptedSamples: Int = getColumnIndexOrThrow(_stmt,
            "totalAcceptedSamples")
        val _columnIndexOfTotalPrunedSamples: Int = getColumnIndexOrThrow(_stmt,
            "totalPrunedSamples")
        val _result: MutableList<LongTermLogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: LongTermLogEntry
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpSignalSamples: List<LoggedSignalSample>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSignalSamples)
          _tmpSignalSamples = zenvoLorTypeConverters.toLoggedSignalSampleList(_tmp)
          val _tmpActiveDtcCodes: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfActiveDtcCodes)
          _tmpActiveDtcCodes = zenvoLorTypeConverters.toStringList(_tmp_1)
          val _tmpPendingDtcCodes: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPendingDtcCodes)
          _tmpPendingDtcCodes = zenvoLorTypeConverters.toStringList(_tmp_2)
          val _tmpMilOn: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfMilOn).toInt()
          _tmpMilOn = _tmp_3 != 0
          val _tmpVehicleProfileId: String
          _tmpVehicleProfileId = _stmt.getText(_columnIndexOfVehicleProfileId)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpIsMotorcycleBeta: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsMotorcycleBeta).toInt()
          _tmpIsMotorcycleBeta = _tmp_4 != 0
          val _tmpTotalAcceptedSamples: Long
          _tmpTotalAcceptedSamples = _stmt.getLong(_columnIndexOfTotalAcceptedSamples)
          val _tmpTotalPrunedSamples: Long
          _tmpTotalPrunedSamples = _stmt.getLong(_columnIndexOfTotalPrunedSamples)
          _item = LongTermLogEntry(_tmpEntryId,_tmpSessionId,_tmpStartedAt,_tmpEndedAt,_tmpSignalSamples,_tmpActiveDtcCodes,_tmpPendingDtcCodes,_tmpMilOn,_tmpVehicleProfileId,_tmpAdapterProfileId,_tmpIsMotorcycleBeta,_tmpTotalAcceptedSamples,_tmpTotalPrunedSamples)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByVehicleProfile(id: String): List<LongTermLogEntry> {
    val _sql: String = "SELECT * FROM long_term_log WHERE vehicleProfileId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entryId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfSignalSamples: Int = getColumnIndexOrThrow(_stmt, "signalSamples")
        val _columnIndexOfActiveDtcCodes: Int = getColumnIndexOrThrow(_stmt, "activeDtcCodes")
        val _columnIndexOfPendingDtcCodes: Int = getColumnIndexOrThrow(_stmt, "pendingDtcCodes")
        val _columnIndexOfMilOn: Int = getColumnIndexOrThrow(_stmt, "milOn")
        val _columnIndexOfVehicleProfileId: Int = getColumnIndexOrThrow(_stmt, "vehicleProfileId")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfIsMotorcycleBeta: Int = getColumnIndexOrThrow(_stmt, "isMotorcycleBeta")
        val _columnIndexOfTotalAcceptedSamples: Int = getColumnIndexOrThrow(_stmt,
            "totalAcceptedSamples")
        val _columnIndexOfTotalPrunedSamples: Int = getColumnIndexOrThrow(_stmt,
            "totalPrunedSamples")
        val _result: MutableList<LongTermLogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: LongTermLogEntry
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpSignalSamples: List<LoggedSignalSample>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSignalSamples)
          _tmpSignalSamples = zenvoLorTypeConverters.toLoggedSignalSampleList(_tmp)
          val _tmpActiveDtcCodes: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfActiveDtcCodes)
          _tmpActiveDtcCodes = zenvoLorTypeConverters.toStringList(_tmp_1)
          val _tmpPendingDtcCodes: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPendingDtcCodes)
          _tmpPendingDtcCodes = zenvoLorTypeConverters.toStringList(_tmp_2)
          val _tmpMilOn: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfMilOn).toInt()
          _tmpMilOn = _tmp_3 != 0
          val _tmpVehicleProfileId: String
          _tmpVehicleProfileId = _stmt.getText(_columnIndexOfVehicleProfileId)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpIsMotorcycleBeta: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsMotorcycleBeta).toInt()
          _tmpIsMotorcycleBeta = _tmp_4 != 0
          val _tmpTotalAcceptedSamples: Long
          _tmpTotalAcceptedSamples = _stmt.getLong(_columnIndexOfTotalAcceptedSamples)
          val _tmpTotalPrunedSamples: Long
          _tmpTotalPrunedSamples = _stmt.getLong(_columnIndexOfTotalPrunedSamples)
          _item = LongTermLogEntry(_tmpEntryId,_tmpSessionId,_tmpStartedAt,_tmpEndedAt,_tmpSignalSamples,_tmpActiveDtcCodes,_tmpPendingDtcCodes,_tmpMilOn,_tmpVehicleProfileId,_tmpAdapterProfileId,_tmpIsMotorcycleBeta,_tmpTotalAcceptedSamples,_tmpTotalPrunedSamples)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM long_term_log"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  public override suspend fun getOldest(n: Int): List<LongTermLogEntry> {
    val _sql: String = "SELECT * FROM long_term_log ORDER BY startedAt ASC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, n.toLong())
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entryId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfSignalSamples: Int = getColumnIndexOrThrow(_stmt, "signalSamples")
        val _columnIndexOfActiveDtcCodes: Int = getColumnIndexOrThrow(_stmt, "activeDtcCodes")
        val _columnIndexOfPendingDtcCodes: Int = getColumnIndexOrThrow(_stmt, "pendingDtcCodes")
        val _columnIndexOfMilOn: Int = getColumnIndexOrThrow(_stmt, "milOn")
        val _columnIndexOfVehicleProfileId: Int = getColumnIndexOrThrow(_stmt, "vehicleProfileId")
        val _columnIndexOfAdapterProfileId: Int = getColumnIndexOrThrow(_stmt, "adapterProfileId")
        val _columnIndexOfIsMotorcycleBeta: Int = getColumnIndexOrThrow(_stmt, "isMotorcycleBeta")
        val _columnIndexOfTotalAcceptedSamples: Int = getColumnIndexOrThrow(_stmt,
            "totalAcceptedSamples")
        val _columnIndexOfTotalPrunedSamples: Int = getColumnIndexOrThrow(_stmt,
            "totalPrunedSamples")
        val _result: MutableList<LongTermLogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: LongTermLogEntry
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpSignalSamples: List<LoggedSignalSample>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSignalSamples)
          _tmpSignalSamples = zenvoLorTypeConverters.toLoggedSignalSampleList(_tmp)
          val _tmpActiveDtcCodes: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfActiveDtcCodes)
          _tmpActiveDtcCodes = zenvoLorTypeConverters.toStringList(_tmp_1)
          val _tmpPendingDtcCodes: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPendingDtcCodes)
          _tmpPendingDtcCodes = zenvoLorTypeConverters.toStringList(_tmp_2)
          val _tmpMilOn: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfMilOn).toInt()
          _tmpMilOn = _tmp_3 != 0
          val _tmpVehicleProfileId: String
          _tmpVehicleProfileId = _stmt.getText(_columnIndexOfVehicleProfileId)
          val _tmpAdapterProfileId: String
          _tmpAdapterProfileId = _stmt.getText(_columnIndexOfAdapterProfileId)
          val _tmpIsMotorcycleBeta: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsMotorcycleBeta).toInt()
          _tmpIsMotorcycleBeta = _tmp_4 != 0
          val _tmpTotalAcceptedSamples: Long
          _tmpTotalAcceptedSamples = _stmt.getLong(_columnIndexOfTotalAcceptedSamples)
          val _tmpTotalPrunedSamples: Long
          _tmpTotalPrunedSamples = _stmt.getLong(_columnIndexOfTotalPrunedSamples)
          _item = LongTermLogEntry(_tmpEntryId,_tmpSessionId,_tmpStartedAt,_tmpEndedAt,_tmpSignalSamples,_tmpActiveDtcCodes,_tmpPendingDtcCodes,_tmpMilOn,_tmpVehicleProfileId,_tmpAdapterProfileId,_tmpIsMotorcycleBeta,_tmpTotalAcceptedSamples,_tmpTotalPrunedSamples)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM long_term_log WHERE entryId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteByIdReturningCount(id: String): Int = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM long_term_log WHERE entryId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
