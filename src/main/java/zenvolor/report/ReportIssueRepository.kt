package zenvolor.report

/** Repositorio para guardar, listar y borrar paquetes de reporte locales */
interface ReportIssueRepository {
    @Throws(InterruptedException::class)
    fun saveLocally(report: ReportIssuePackage): ReportIssuePackage

    @Throws(InterruptedException::class)
    fun getLocalReports(): List<ReportIssuePackage>

    @Throws(InterruptedException::class)
    fun deleteReport(reportId: String)
}
