package zenvolor

import android.content.Context

import androidx.compose.runtime.MutableState

import zenvolor.dashboard.DashboardDiagnosticSnapshotExportHost

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports the current diagnostic report to disk (IO), records it in export history, opens the share
 * sheet, and produces the operator-facing status string.
 */
internal suspend fun exportDiagnostics(
    report: String?,
    host: DashboardDiagnosticSnapshotExportHost,
    exportHistoryPaths: MutableState<List<String>>,
    appContext: Context,
    exportStatus: MutableState<String>,
) {
    // A null report, a failed write or a failed history update all yield the failure string.
    exportStatus.value = try {
        val nonNullReport = report ?: error("Required value was null.")
        val file = withContext(Dispatchers.IO) {
            host.write(nonNullReport)
        }
        val absolutePath = file.absolutePath
        // History is updated only after the write has returned a file.
        exportHistoryPaths.value = updateExportHistory(
            currentPaths = exportHistoryPaths.value,
            newPath = absolutePath,
        )
        // A share failure is absorbed so the export still reports the file as saved.
        val shared = runCatching {
            appContext.shareFile(
                file = file,
                mimeType = "text/plain",
                subject = "ZenvoLor diagnostics export",
                chooserTitle = "Share ZenvoLor diagnostics",
            )
        }.isSuccess
        if (shared) {
            "Saved and opened share sheet: $absolutePath"
        } else {
            "Saved: $absolutePath"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        "Export failed. Check storage access and try again."
    }
}

/** The newest export goes first; an earlier entry for the same path is dropped. */
internal fun updateExportHistory(currentPaths: List<String>, newPath: String): List<String> =
    listOf(newPath) + currentPaths.filterNot { it == newPath }
