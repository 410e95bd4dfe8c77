package zenvolor.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import zenvolor.report.ReportIssuePackage

/**
 * Acceso a los reportes guardados en la tabla `report_issue`.
 */
@Dao
interface ReportIssueDao {

    /**
     * The default conflict strategy aborts, so inserting an existing key throws.
     */
    @Insert
    suspend fun insert(report: ReportIssuePackage)

    /**
     * Oldest first; an empty table gives an empty list.
     */
    @Query("SELECT * FROM report_issue ORDER BY createdAtMs ASC")
    suspend fun getAll(): List<ReportIssuePackage>

    /** Borra el reporte con el `id` (PK) dado. */
    @Query("DELETE FROM report_issue WHERE id = :id")
    suspend fun deleteById(id: String)
}
