/*
 * Saves and reads back issue report packages in the `report_issues` SQLite table through Room. The
 * constructor builds one insert adapter that binds each package's 21 fields in column order.
 * Enums, signal lists and maps, and string lists go through a shared converter instance as text,
 * and booleans are stored as 0 or 1. `insert` and `deleteById` run on a writable connection inside
 * a transaction, while `getAll` reads every row and rebuilds packages with the converter's inverse
 * methods. Each from/to converter pair must round-trip, or stored rows come back different or fail
 * to load.
 */
package zenvolor.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.NormalizedSignal
import zenvolor.domain.VehicleCategory
import zenvolor.report.IssueType
import zenvolor.report.ReportIssuePackage
import kotlin.reflect.KClass

/**
 * Implements `ReportIssueDao` on top of the given `RoomDatabase`. Every method goes through
 * `performSuspending`, so callers suspend while a connection is borrowed, the SQL runs and the
 * connection is handed back.
 */
@Suppress("ktlint")
public class ReportIssueDao_Impl(
  __db: RoomDatabase,
) : ReportIssueDao {
  /**
   * The database that supplies the connection for each of the three methods.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused by every `insert` call, so the INSERT text and binding logic
   * are set up only once per DAO instance.
   */
  private val __insertAdapterOfReportIssuePackage: EntityInsertAdapter<ReportIssuePackage>

  /**
   * One converter instance shared by `bind` and `getAll`, so writing and reading use the same
   * encoding. It is created here with its no-argument constructor rather than taken from the
   * database.
   */
  private val __zenvoLorTypeConverters: ZenvoLorTypeConverters = ZenvoLorTypeConverters()

  init {
    this.__db = __db
    this.__insertAdapterOfReportIssuePackage = object : EntityInsertAdapter<ReportIssuePackage>() {
      // A row that conflicts with an existing key aborts the insert, so inserting a package with an
      // already stored key throws and the stored one is kept.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `report_issues` (`reportId`,`timestampMs`,`appVersion`,`issueType`,`userDescription`,`includesDiagnosticPackage`,`vehicleCategory`,`vehicleDisplayName`,`detectedProtocol`,`isMotorcycleBeta`,`adapterDisplayName`,`adapterConnectionType`,`adapterFirmware`,`supportedSignals`,`unsupportedSignals`,`currentSignalValues`,`recentDtcs`,`milOn`,`recentConnectionErrors`,`connectionReason`,`isSavedLocally`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Slot numbers are 1-based and must match the column order written in the INSERT text.
      // Adding, removing or reordering a column means changing both together, otherwise values
      // land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ReportIssuePackage) {
        statement.bindText(1, entity.reportId)
        statement.bindLong(2, entity.timestampMs)
        statement.bindText(3, entity.appVersion)
        // The enum is stored as whatever text `fromIssueType` returns, and `getAll` turns it back
        // with `toIssueType`. Renaming an enum constant can therefore break reading of rows
        // already stored.
        statement.bindText(4, __zenvoLorTypeConverters.fromIssueType(entity.issueType))
        statement.bindText(5, entity.userDescription)
        // Booleans are stored as INTEGER, for example `includesDiagnosticPackage = true` binds 1
        // at slot 6 and false binds 0.
        val _tmp: Int = if (entity.includesDiagnosticPackage) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, __zenvoLorTypeConverters.fromVehicleCategory(entity.vehicleCategory))
        statement.bindText(8, entity.vehicleDisplayName)
        statement.bindText(9, __zenvoLorTypeConverters.fromDiagnosticProtocolFamily(entity.detectedProtocol))
        val _tmp_1: Int = if (entity.isMotorcycleBeta) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        statement.bindText(11, entity.adapterDisplayName)
        statement.bindText(12, entity.adapterConnectionType)
        statement.bindText(13, entity.adapterFirmware)
        // Each list or map is flattened into one text value. Supported and unsupported signals use
        // the same encoder, and `getAll` decodes both with `toNormalizedSignalList`.
        statement.bindText(14, __zenvoLorTypeConverters.fromNormalizedSignalList(entity.supportedSignals))
        statement.bindText(15, __zenvoLorTypeConverters.fromNormalizedSignalList(entity.unsupportedSignals))
        statement.bindText(16, __zenvoLorTypeConverters.fromNormalizedSignalMap(entity.currentSignalValues))
        // Trouble codes and connection errors (slot 19) share the string-list encoder, so both
        // read back through `toStringList`.
        statement.bindText(17, __zenvoLorTypeConverters.fromStringList(entity.recentDtcs))
        val _tmp_2: Int = if (entity.milOn) 1 else 0
        statement.bindLong(18, _tmp_2.toLong())
        statement.bindText(19, __zenvoLorTypeConverters.fromStringList(entity.recentConnectionErrors))
        statement.bindText(20, entity.connectionReason)
        val _tmp_3: Int = if (entity.isSavedLocally) 1 else 0
        statement.bindLong(21, _tmp_3.toLong())
      }
    }
  }

  /**
   * Runs on a writable connection (`isReadOnly` false) inside a transaction. An exception from the
   * adapter, such as a key conflict, reaches the suspended caller, and nothing from that insert is
   * kept.
   */
  public override suspend fun insert(report: ReportIssuePackage): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReportIssuePackage.insert(_connection, report)
  }

  public override suspend fun getAll(): List<ReportIssuePackage> {
    val _sql: String = "SELECT * FROM report_issues ORDER BY timestampMs ASC"
    // Read-only connection without a transaction; oldest reports come first, and an empty table
    // gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The `finally` block closes the prepared statement even when a column lookup or a converter
      // throws partway through the rows.
      try {
        // Column positions are looked up by name once, before the loop, so the results do not
        // depend on the column order of `SELECT *`. A column missing from the table throws here
        // before any row is read.
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "reportId")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestampMs")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfIssueType: Int = getColumnIndexOrThrow(_stmt, "issueType")
        val _columnIndexOfUserDescription: Int = getColumnIndexOrThrow(_stmt,
            "userDescription")
        val _columnIndexOfIncludesDiagnosticPackage: Int = getColumnIndexOrThrow(_stmt,
            "includesDiagnosticPackage")
        val _columnIndexOfVehicleCategory: Int = getColumnIndexOrThrow(_stmt, "vehicleCategory")
        val _columnIndexOfVehicleDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "vehicleDisplayName")
        val _columnIndexOfDetectedProtocol: Int = getColumnIndexOrThrow(_stmt, "detectedProtocol")
        val _columnIndexOfIsMotorcycleBeta: Int = getColumnIndexOrThrow(_stmt, "isMotorcycleBeta")
        val _columnIndexOfAdapterDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "adapterDisplayName")
        val _columnIndexOfAdapterConnectionType: Int = getColumnIndexOrThrow(_stmt,
            "adapterConnectionType")
        val _columnIndexOfAdapterFirmware: Int = getColumnIndexOrThrow(_stmt, "adapterFirmware")
        val _columnIndexOfSupportedSignals: Int = getColumnIndexOrThrow(_stmt, "supportedSignals")
        val _columnIndexOfUnsupportedSignals: Int = getColumnIndexOrThrow(_stmt,
            "unsupportedSignals")
        val _columnIndexOfCurrentSignalValues: Int = getColumnIndexOrThrow(_stmt,
            "currentSignalValues")
        val _columnIndexOfRecentDtcs: Int = getColumnIndexOrThrow(_stmt, "recentDtcs")
        val _columnIndexOfMilOn: Int = getColumnIndexOrThrow(_stmt, "milOn")
        val _columnIndexOfRecentConnectionErrors: Int = getColumnIndexOrThrow(_stmt,
            "recentConnectionErrors")
        val _columnIndexOfConnectionReason: Int = getColumnIndexOrThrow(_stmt, "connectionReason")
        val _columnIndexOfIsSavedLocally: Int = getColumnIndexOrThrow(_stmt, "isSavedLocally")
        // Rows are appended in cursor order, so the list keeps the ascending `timestampMs` order
        // of the query.
        val _result: MutableList<ReportIssuePackage> = mutableListOf()
        // `step()` returns true while a row is available and false after the last one. Each pass
        // of the loop therefore builds exactly one package from the current row.
        while (_stmt.step()) {
          val _item: ReportIssuePackage
          val _tmpReportId: String
          _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpIssueType: IssueType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfIssueType)
          // Decodes with the inverse of the converter used for slot 4 in `bind`. Text it cannot
          // map back fails inside the converter and ends the whole read.
          _tmpIssueType = __zenvoLorTypeConverters.toIssueType(_tmp)
          val _tmpUserDescription: String
          _tmpUserDescription = _stmt.getText(_columnIndexOfUserDescription)
          val _tmpIncludesDiagnosticPackage: Boolean
          val _tmp_1: Int
          // Any nonzero integer reads as true and only 0 reads as false. A stored 1 gives true,
          // and so would a 2 written by other code.
          _tmp_1 = _stmt.getLong(_columnIndexOfIncludesDiagnosticPackage).toInt()
          _tmpIncludesDiagnosticPackage = _tmp_1 != 0
          val _tmpVehicleCategory: VehicleCategory
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfVehicleCategory)
          _tmpVehicleCategory = __zenvoLorTypeConverters.toVehicleCategory(_tmp_2)
          val _tmpVehicleDisplayName: String
          _tmpVehicleDisplayName = _stmt.getText(_columnIndexOfVehicleDisplayName)
          val _tmpDetectedProtocol: DiagnosticProtocolFamily
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfDetectedProtocol)
          // The protocol text is turned back into a `DiagnosticProtocolFamily` by the same
          // converter that wrote it in slot 9.
          _tmpDetectedProtocol = __zenvoLorTypeConverters.toDiagnosticProtocolFamily(_tmp_3)
          val _tmpIsMotorcycleBeta: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsMotorcycleBeta).toInt()
          _tmpIsMotorcycleBeta = _tmp_4 != 0
          val _tmpAdapterDisplayName: String
          _tmpAdapterDisplayName = _stmt.getText(_columnIndexOfAdapterDisplayName)
          val _tmpAdapterConnectionType: String
          _tmpAdapterConnectionType = _stmt.getText(_columnIndexOfAdapterConnectionType)
          val _tmpAdapterFirmware: String
          _tmpAdapterFirmware = _stmt.getText(_columnIndexOfAdapterFirmware)
          val _tmpSupportedSignals: List<NormalizedSignal>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfSupportedSignals)
          _tmpSupportedSignals = __zenvoLorTypeConverters.toNormalizedSignalList(_tmp_5)
          val _tmpUnsupportedSignals: List<NormalizedSignal>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfUnsupportedSignals)
          _tmpUnsupportedSignals = __zenvoLorTypeConverters.toNormalizedSignalList(_tmp_6)
          val _tmpCurrentSignalValues: Map<NormalizedSignal, String>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfCurrentSignalValues)
          // Rebuilds the signal-to-value map from the single text column that
          // `fromNormalizedSignalMap` produced on insert.
          _tmpCurrentSignalValues = __zenvoLorTypeConverters.toNormalizedSignalMap(_tmp_7)
          val _tmpRecentDtcs: List<String>
          val _tmp_8: String
          _tmp_8 = _stmt.getText(_columnIndexOfRecentDtcs)
          _tmpRecentDtcs = __zenvoLorTypeConverters.toStringList(_tmp_8)
          val _tmpMilOn: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfMilOn).toInt()
          _tmpMilOn = _tmp_9 != 0
          val _tmpRecentConnectionErrors: List<String>
          val _tmp_10: String
          _tmp_10 = _stmt.getText(_columnIndexOfRecentConnectionErrors)
          _tmpRecentConnectionErrors = __zenvoLorTypeConverters.toStringList(_tmp_10)
          val _tmpConnectionReason: String
          _tmpConnectionReason = _stmt.getText(_columnIndexOfConnectionReason)
          val _tmpIsSavedLocally: Boolean
          val _tmp_11: Int
          _tmp_11 = _stmt.getLong(_columnIndexOfIsSavedLocally).toInt()
          _tmpIsSavedLocally = _tmp_11 != 0
          // All 21 constructor arguments are named, so the call does not depend on the order of
          // the `ReportIssuePackage` parameters. They do have to match its property names and
          // types.
          _item = ReportIssuePackage(reportId = _tmpReportId, timestampMs = _tmpTimestampMs,
              appVersion = _tmpAppVersion, issueType = _tmpIssueType,
              userDescription = _tmpUserDescription,
              includesDiagnosticPackage = _tmpIncludesDiagnosticPackage,
              vehicleCategory = _tmpVehicleCategory, vehicleDisplayName = _tmpVehicleDisplayName,
              detectedProtocol = _tmpDetectedProtocol, isMotorcycleBeta = _tmpIsMotorcycleBeta,
              adapterDisplayName = _tmpAdapterDisplayName,
              adapterConnectionType = _tmpAdapterConnectionType,
              adapterFirmware = _tmpAdapterFirmware, supportedSignals = _tmpSupportedSignals,
              unsupportedSignals = _tmpUnsupportedSignals,
              currentSignalValues = _tmpCurrentSignalValues, recentDtcs = _tmpRecentDtcs,
              milOn = _tmpMilOn, recentConnectionErrors = _tmpRecentConnectionErrors,
              connectionReason = _tmpConnectionReason,
              isSavedLocally = _tmpIsSavedLocally)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and binds `id` to the only placeholder. If
   * no row has that `reportId`, `step` deletes nothing and raises no error, and the Unit result
   * gives the caller no row count.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM report_issues WHERE reportId = ?"
    // `use` closes the statement after the single `step()`, including when the step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Gives Room, through `getRequiredConverters`, the converter classes that must be supplied from
   * outside for this DAO.
   */
  public companion object {
    /**
     * The list is empty because the only converter this DAO uses is constructed in its own field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
