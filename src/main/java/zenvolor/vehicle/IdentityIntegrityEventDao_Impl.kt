/*
 * Stores and reads identity integrity event rows in the identity_integrity_events table through
 * Room. Writes go through one insert adapter that binds the ten entity fields, in order, to a
 * positional INSERT statement, and insert runs it inside a write transaction. getUnresolved and
 * getAll each prepare a SELECT, look up every column index by name once, then step through the
 * rows and rebuild one entity per row, turning SQL NULL into Kotlin null for the four nullable
 * fields. All three methods run through performSuspending on the same RoomDatabase, so callers
 * suspend instead of doing the database work directly. The companion reports that no type
 * converters are needed.
 */
package zenvolor.vehicle

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "KotlinRedundantDiagnosticSuppress", "LocalVariableName")
public class IdentityIntegrityEventDao_Impl(
    __db: RoomDatabase,
) : IdentityIntegrityEventDao {
    /**
     * Database handle shared by every method here; all reads and writes reach it only through
     * performSuspending.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused for every insert call, so the SQL text and binding logic are
     * defined in one place.
     */
    private val __insertAdapterOfIdentityIntegrityEvent: EntityInsertAdapter<IdentityIntegrityEvent>

    init {
        this.__db = __db
        this.__insertAdapterOfIdentityIntegrityEvent =
            object : EntityInsertAdapter<IdentityIntegrityEvent>() {
                // OR ABORT means a row that breaks a table constraint fails the statement with an
                // error instead of replacing or skipping the existing row. The ten placeholders
                // are positional, so their order must match the column list and the bind indices
                // below.
                protected override fun createQuery(): String = "INSERT OR ABORT INTO `identity_integrity_events` (`eventId`,`origin`,`reasonCode`,`normalizedVin`,`garageSlotIndex`,`newProfileId`,`conflictingProfileIds`,`createdAt`,`resolvedAt`,`resolutionStatus`) VALUES (?,?,?,?,?,?,?,?,?,?)"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: IdentityIntegrityEvent,
                ) {
                    // Bind indices are 1-based and follow the column list above; if the list is
                    // reordered without changing these indices, values are stored in the wrong
                    // columns.
                    statement.bindText(1, entity.eventId)
                    statement.bindText(2, entity.origin)
                    statement.bindText(3, entity.reasonCode)
                    // Each nullable field is checked first because bindText and bindLong take
                    // non-null values; bindNull writes SQL NULL instead.
                    val _tmpNormalizedVin: String? = entity.normalizedVin
                    if (_tmpNormalizedVin == null) {
                        statement.bindNull(4)
                    } else {
                        statement.bindText(4, _tmpNormalizedVin)
                    }
                    val _tmpGarageSlotIndex: Int? = entity.garageSlotIndex
                    if (_tmpGarageSlotIndex == null) {
                        statement.bindNull(5)
                    } else {
                        // The Int slot index is widened to Long for binding and narrowed back with
                        // toInt when read, so a value such as 3 is stored as 3L and returns as 3.
                        statement.bindLong(5, _tmpGarageSlotIndex.toLong())
                    }
                    statement.bindText(6, entity.newProfileId)
                    statement.bindText(7, entity.conflictingProfileIds)
                    // createdAt is the sort key for both read queries, which return rows oldest
                    // first.
                    statement.bindLong(8, entity.createdAt)
                    // A row inserted with null resolvedAt is exactly what getUnresolved selects,
                    // so this null binding is what keeps an event on the unresolved list.
                    val _tmpResolvedAt: Long? = entity.resolvedAt
                    if (_tmpResolvedAt == null) {
                        statement.bindNull(9)
                    } else {
                        statement.bindLong(9, _tmpResolvedAt)
                    }
                    val _tmpResolutionStatus: String? = entity.resolutionStatus
                    if (_tmpResolutionStatus == null) {
                        statement.bindNull(10)
                    } else {
                        statement.bindText(10, _tmpResolutionStatus)
                    }
                }
            }
    }

    /**
     * Wraps the adapter call in a lambda that performSuspending runs on a writable connection
     * inside a transaction. If the insert aborts on a constraint, the error comes back out of this
     * suspend call.
     */
    public override suspend fun insert(event: IdentityIntegrityEvent) {
        val _connectionWriter: (SQLiteConnection) -> Unit = { _connection ->
            __insertAdapterOfIdentityIntegrityEvent.insert(_connection, event)
        }
        return performSuspending(__db, isReadOnly = false, inTransaction = true, _connectionWriter)
    }

    public override suspend fun getUnresolved(): List<IdentityIntegrityEvent> {
        // Filters only on resolvedAt; a row with resolutionStatus set but resolvedAt still null is
        // returned too. Rows with the same createdAt have no defined order relative to each other.
        val _sql: String =
            "SELECT * FROM identity_integrity_events WHERE resolvedAt IS NULL ORDER BY createdAt ASC"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // finally closes the prepared statement even when a column lookup or a read throws
            // partway through.
            try {
                // Indices are resolved by name once before the loop instead of once per row;
                // getColumnIndexOrThrow fails when a named column is absent from the result, for
                // example after a schema change.
                val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
                val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
                val _columnIndexOfReasonCode: Int = getColumnIndexOrThrow(_stmt, "reasonCode")
                val _columnIndexOfNormalizedVin: Int = getColumnIndexOrThrow(_stmt, "normalizedVin")
                val _columnIndexOfGarageSlotIndex: Int = getColumnIndexOrThrow(_stmt, "garageSlotIndex")
                val _columnIndexOfNewProfileId: Int = getColumnIndexOrThrow(_stmt, "newProfileId")
                val _columnIndexOfConflictingProfileIds: Int =
                    getColumnIndexOrThrow(_stmt, "conflictingProfileIds")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolvedAt")
                val _columnIndexOfResolutionStatus: Int =
                    getColumnIndexOrThrow(_stmt, "resolutionStatus")
                val _result: MutableList<IdentityIntegrityEvent> = mutableListOf()
                // step returns true for each row and false after the last one, so an empty table
                // yields an empty list rather than an error.
                while (_stmt.step()) {
                    val _item: IdentityIntegrityEvent
                    val _tmpEventId: String
                    _tmpEventId = _stmt.getText(_columnIndexOfEventId)
                    val _tmpOrigin: String
                    _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
                    val _tmpReasonCode: String
                    _tmpReasonCode = _stmt.getText(_columnIndexOfReasonCode)
                    // isNull is checked before reading so a NULL column becomes Kotlin null;
                    // reading it with getText or getLong would not give null.
                    val _tmpNormalizedVin: String?
                    if (_stmt.isNull(_columnIndexOfNormalizedVin)) {
                        _tmpNormalizedVin = null
                    } else {
                        _tmpNormalizedVin = _stmt.getText(_columnIndexOfNormalizedVin)
                    }
                    val _tmpGarageSlotIndex: Int?
                    if (_stmt.isNull(_columnIndexOfGarageSlotIndex)) {
                        _tmpGarageSlotIndex = null
                    } else {
                        // toInt keeps only the low 32 bits, so a stored value outside the Int
                        // range would come back changed.
                        _tmpGarageSlotIndex = _stmt.getLong(_columnIndexOfGarageSlotIndex).toInt()
                    }
                    val _tmpNewProfileId: String
                    _tmpNewProfileId = _stmt.getText(_columnIndexOfNewProfileId)
                    val _tmpConflictingProfileIds: String
                    _tmpConflictingProfileIds = _stmt.getText(_columnIndexOfConflictingProfileIds)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpResolvedAt: Long?
                    if (_stmt.isNull(_columnIndexOfResolvedAt)) {
                        _tmpResolvedAt = null
                    } else {
                        _tmpResolvedAt = _stmt.getLong(_columnIndexOfResolvedAt)
                    }
                    val _tmpResolutionStatus: String?
                    if (_stmt.isNull(_columnIndexOfResolutionStatus)) {
                        _tmpResolutionStatus = null
                    } else {
                        _tmpResolutionStatus = _stmt.getText(_columnIndexOfResolutionStatus)
                    }
                    _item =
                        IdentityIntegrityEvent(
                            eventId = _tmpEventId,
                            origin = _tmpOrigin,
                            reasonCode = _tmpReasonCode,
                            normalizedVin = _tmpNormalizedVin,
                            garageSlotIndex = _tmpGarageSlotIndex,
                            newProfileId = _tmpNewProfileId,
                            conflictingProfileIds = _tmpConflictingProfileIds,
                            createdAt = _tmpCreatedAt,
                            resolvedAt = _tmpResolvedAt,
                            resolutionStatus = _tmpResolutionStatus,
                        )
                    _result.add(_item)
                }
                // As the last expression of the lambda, this list becomes the value
                // performSuspending returns to the caller.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Uses the same row-to-entity mapping as getUnresolved but without the resolvedAt filter, so
     * resolved and unresolved events are returned together, ordered by createdAt ascending.
     */
    public override suspend fun getAll(): List<IdentityIntegrityEvent> {
        val _sql: String = "SELECT * FROM identity_integrity_events ORDER BY createdAt ASC"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The statement is closed in finally here for the same reason as in getUnresolved.
            try {
                val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
                val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
                val _columnIndexOfReasonCode: Int = getColumnIndexOrThrow(_stmt, "reasonCode")
                val _columnIndexOfNormalizedVin: Int = getColumnIndexOrThrow(_stmt, "normalizedVin")
                val _columnIndexOfGarageSlotIndex: Int = getColumnIndexOrThrow(_stmt, "garageSlotIndex")
                val _columnIndexOfNewProfileId: Int = getColumnIndexOrThrow(_stmt, "newProfileId")
                val _columnIndexOfConflictingProfileIds: Int =
                    getColumnIndexOrThrow(_stmt, "conflictingProfileIds")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolvedAt")
                val _columnIndexOfResolutionStatus: Int =
                    getColumnIndexOrThrow(_stmt, "resolutionStatus")
                val _result: MutableList<IdentityIntegrityEvent> = mutableListOf()
                // Zero rows leave the list empty; each step reads all ten columns by the indices
                // resolved above.
                while (_stmt.step()) {
                    val _item: IdentityIntegrityEvent
                    val _tmpEventId: String
                    _tmpEventId = _stmt.getText(_columnIndexOfEventId)
                    val _tmpOrigin: String
                    _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
                    val _tmpReasonCode: String
                    _tmpReasonCode = _stmt.getText(_columnIndexOfReasonCode)
                    // Nullable columns go through isNull first, exactly as in getUnresolved, so
                    // both methods return the same entity for the same row.
                    val _tmpNormalizedVin: String?
                    if (_stmt.isNull(_columnIndexOfNormalizedVin)) {
                        _tmpNormalizedVin = null
                    } else {
                        _tmpNormalizedVin = _stmt.getText(_columnIndexOfNormalizedVin)
                    }
                    val _tmpGarageSlotIndex: Int?
                    if (_stmt.isNull(_columnIndexOfGarageSlotIndex)) {
                        _tmpGarageSlotIndex = null
                    } else {
                        // Same narrowing to Int as in getUnresolved, with the same loss of high
                        // bits for values outside the Int range.
                        _tmpGarageSlotIndex = _stmt.getLong(_columnIndexOfGarageSlotIndex).toInt()
                    }
                    val _tmpNewProfileId: String
                    _tmpNewProfileId = _stmt.getText(_columnIndexOfNewProfileId)
                    val _tmpConflictingProfileIds: String
                    _tmpConflictingProfileIds = _stmt.getText(_columnIndexOfConflictingProfileIds)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpResolvedAt: Long?
                    if (_stmt.isNull(_columnIndexOfResolvedAt)) {
                        _tmpResolvedAt = null
                    } else {
                        _tmpResolvedAt = _stmt.getLong(_columnIndexOfResolvedAt)
                    }
                    val _tmpResolutionStatus: String?
                    if (_stmt.isNull(_columnIndexOfResolutionStatus)) {
                        _tmpResolutionStatus = null
                    } else {
                        _tmpResolutionStatus = _stmt.getText(_columnIndexOfResolutionStatus)
                    }
                    _item =
                        IdentityIntegrityEvent(
                            eventId = _tmpEventId,
                            origin = _tmpOrigin,
                            reasonCode = _tmpReasonCode,
                            normalizedVin = _tmpNormalizedVin,
                            garageSlotIndex = _tmpGarageSlotIndex,
                            newProfileId = _tmpNewProfileId,
                            conflictingProfileIds = _tmpConflictingProfileIds,
                            createdAt = _tmpCreatedAt,
                            resolvedAt = _tmpResolvedAt,
                            resolutionStatus = _tmpResolutionStatus,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list because every column maps straight to String, Int or Long, with no
         * type converters involved.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
