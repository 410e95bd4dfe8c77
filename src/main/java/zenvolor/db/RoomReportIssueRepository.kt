package zenvolor.db

import zenvolor.report.ReportIssuePackage
import zenvolor.report.ReportIssueRepository
import kotlinx.coroutines.runBlocking

/**
 * Room-backed implementation of [ReportIssueRepository].
 */
class RoomReportIssueRepository(
    private val dao: ReportIssueDao,
) : ReportIssueRepository {

    override fun saveLocally(report: ReportIssuePackage): ReportIssuePackage {
        // The flag is set before inserting, so the stored row and the returned copy both have
        // isSavedLocally true.
        val saved = report.copy(isSavedLocally = true)
        runBlocking { dao.insert(saved) }
        return saved
    }

    override fun getLocalReports(): List<ReportIssuePackage> =
        runBlocking { dao.getAll() }

    override fun deleteReport(reportId: String) {
        runBlocking { dao.deleteById(reportId) }
    }
}
