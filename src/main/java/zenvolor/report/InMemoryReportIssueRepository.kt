/*
 * Stores reports in a map keyed by report id, so saving an existing id replaces that entry.
 */
package zenvolor.report

class InMemoryReportIssueRepository : ReportIssueRepository {
    private val reports = mutableMapOf<String, ReportIssuePackage>()

    override fun saveLocally(report: ReportIssuePackage): ReportIssuePackage {
        // The stored and returned copy carries isSavedLocally = true, not the argument.
        val saved = report.copy(isSavedLocally = true)
        reports[saved.reportId] = saved
        return saved
    }

    /**
     * Copies the values into a new list in insertion order; a re-saved id keeps its first
     * position.
     */
    override fun getLocalReports(): List<ReportIssuePackage> = reports.values.toList()

    override fun deleteReport(reportId: String) {
        reports.remove(reportId)
    }
}
