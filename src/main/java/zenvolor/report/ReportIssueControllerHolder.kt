/*
 * Lazily creates one report controller backed by a database repository and a fixed builder;
 * shutdown drops the cached instance, so the next getController call builds a new one.
 */
package zenvolor.report

import zenvolor.db.AppDatabase
import zenvolor.db.RoomReportIssueRepository

object ReportIssueControllerHolder {
// Cache the controller instance to make it a process-wide singleton
private var controllerInstance: ReportIssueController? = null

fun getController(): ReportIssueController {
if (controllerInstance == null) {
val repository = RoomReportIssueRepository(AppDatabase.getDb().reportIssueDao())
val builder = ReportPackageBuilder("0.9.0.197")
controllerInstance = ReportIssueController(builder, repository)
}
return controllerInstance!!
}

fun shutdown() { controllerInstance = null }
}
