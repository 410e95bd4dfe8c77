/*
 * Shares a diagnostic report file as a zip. The subject is tagged with the report id's first eight
 * characters, or the whole id if it is shorter.
 */
package zenvolor

import android.content.Context
import zenvolor.report.ReportIssuePackage
import java.io.File

fun shareReportPackage(
    context: Context,
    file: File,
    report: ReportIssuePackage,
) {
    context.shareFile(
        file = file,
        mimeType = "application/zip",
        subject = "ZenvoLor diagnostic report ${report.reportId.take(8)}",
        chooserTitle = "Send ZenvoLor diagnostic report",
        recipients = arrayOf("diagnostics@reports.example"),
    )
}
