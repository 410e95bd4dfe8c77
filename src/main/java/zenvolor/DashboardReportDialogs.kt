/*
 * Renders two alert dialogs from a shared DashboardReportDialogState, each shown only while its
 * flag is true and closed by setting that flag back to false. The app info dialog shows the
 * version and build date; its export button composes a diagnostic snapshot from the connection
 * repository and the dashboard state, then hands it to exportDiagnostics in a coroutine. The issue
 * dialog keeps the chosen type, the description and the diagnostics checkbox in local remembered
 * state and passes them to submitReportIssue. Outcomes come back through the holder's string
 * states and are shown only when non-empty.
 */
package zenvolor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.build.BuildMetadataLoader
import zenvolor.build.displayValue
import zenvolor.dashboard.DashboardDiagnosticSnapshotExportHost
import zenvolor.dashboard.DashboardDiagnosticSnapshotInput
import zenvolor.report.IssueType
import zenvolor.report.ReportIssueController
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.DashboardState
import java.time.Instant

/**
 * What the dashboard's APP INFO and REPORT ISSUE open: the app info (build metadata) with the
 * diagnostics export, and the issue report (ZIP, share sheet).
 */
internal class DashboardReportDialogState {
    /**
     * Both flags start false, so neither dialog shows until the dashboard sets one. Each dialog
     * resets only its own flag.
     */
    val showAppInfo = mutableStateOf(false)
    val showReportIssue = mutableStateOf(false)
    /**
     * An empty string means there is no message, and the dialogs hide these lines while they are
     * empty. Closing a dialog leaves them as they are, so an earlier message is still there when
     * the dialog reopens.
     */
    val reportIssueResult = mutableStateOf("")
    val exportStatus = mutableStateOf("")
    /**
     * Kept in the holder rather than remembered inside the dialog, so it outlives the dialog being
     * closed and reopened.
     */
    val exportHistoryPaths = mutableStateOf(emptyList<String>())
}

@Composable
internal fun DashboardReportDialogs(
    dialogs: DashboardReportDialogState,
    dashboardState: DashboardState,
    carSettings: State<CarSettings>,
    versionName: String,
) {
    // The scope belongs to this composable, so export and report coroutines are cancelled when it
    // leaves the composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one loader serves every recomposition. The lambda opens the
    // asset only when the loader calls it.
    val buildMetadataLoader = remember { BuildMetadataLoader { context.assets.open("build-metadata.properties") } }

    if (dialogs.showAppInfo.value) {
        AlertDialog(
            onDismissRequest = { dialogs.showAppInfo.value = false },
            confirmButton = {
                TextButton(onClick = { dialogs.showAppInfo.value = false }) { Text(tr(StringKey.SETTINGS_CLOSE)) }
            },
            title = { Text(tr(StringKey.DASHBOARD_APP_INFO)) },
            text = {
                Column {
                    Text("v$versionName")
                    // load() runs each time this text recomposes, not once per dialog opening.
                    Text("Build date: ${buildMetadataLoader.load().displayValue()}")
                    // The snapshot is built synchronously in the click handler, so it holds the
                    // repository and dashboard values at the moment of the tap; only
                    // exportDiagnostics runs in the coroutine. The output directory falls back to
                    // internal filesDir when getExternalFilesDir returns null. Only the connection
                    // state's class name is recorded, not its fields.
                    TextButton(onClick = {
                        val repository = ConnectionRepositoryHolder.repository
                        val host = DashboardDiagnosticSnapshotExportHost(context.getExternalFilesDir(null) ?: context.filesDir)
                        val report = host.compose(
                            DashboardDiagnosticSnapshotInput(
                                timestamp = Instant.now().toString(),
                                connectionState = repository.state.value::class.simpleName.orEmpty(),
                                dashboardStatus = dashboardState.connectionStatus.label,
                                rowCommands = dashboardState.liveRows.map { it.command },
                                liveValues = dashboardState.liveRows.associate { it.command to it.value },
                                dtcCodes = repository.dtcCodes.value,
                                adapterName = dashboardState.adapterName,
                            )
                        )
                        // Resumes on the main thread after the file write, where the status and share belong.
                        scope.launch(Dispatchers.Main) {
                            // Receives the application context instead of the composition's
                            // context, and the holder's two states to update.
                            exportDiagnostics(report, host, dialogs.exportHistoryPaths, context.applicationContext, dialogs.exportStatus)
                        }
                    }) { Text(tr(StringKey.DASHBOARD_EXPORT_DIAGNOSTICS)) }
                    // The status line appears only once exportStatus holds a non-empty message.
                    if (dialogs.exportStatus.value.isNotEmpty()) Text(dialogs.exportStatus.value)
                }
            },
        )
    }

    if (dialogs.showReportIssue.value) {
        // These remembers sit inside the if, so they are forgotten when the dialog closes. A
        // reopened dialog starts again at the first IssueType, an empty description and
        // diagnostics included.
        val type = remember { mutableStateOf(IssueType.entries.first()) }
        val description = remember { mutableStateOf("") }
        val includeDiagnostics = remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { dialogs.showReportIssue.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val repository = ConnectionRepositoryHolder.repository
                    scope.launch(Dispatchers.Main) {
                        // The dialog stays open while the report runs, and its outcome appears
                        // through reportIssueResult below. Repository state and DTC codes are read
                        // when the tap happens. The adapter candidate and transport id are passed
                        // as null.
                        submitReportIssue(
                            dashboardState = dashboardState,
                            logicalConnectionSessionId = ConnectionRepositoryHolder.currentConnectionSessionId(),
                            type = type.value,
                            desc = description.value,
                            includeDiag = includeDiagnostics.value,
                            context = context,
                            buildMetadataLoader = buildMetadataLoader,
                            diagnosticConnectionState = repository.state.value,
                            runtimeRepository = repository,
                            diagnosticAdapterCandidate = null,
                            beforeDtcCodes = repository.dtcCodes.value,
                            activeCarSettings = carSettings,
                            adapterTransportId = null,
                            reportIssueResult = dialogs.reportIssueResult,
                        )
                    }
                }) { Text("CREATE REPORT") }
            },
            dismissButton = {
                TextButton(onClick = { dialogs.showReportIssue.value = false }) { Text(tr(StringKey.SETTINGS_CLOSE)) }
            },
            title = { Text(tr(StringKey.DASHBOARD_REPORT_ISSUE)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The row and its RadioButton both set the same entry, so tapping either the
                    // label or the button selects it.
                    IssueType.entries.forEach { entry ->
                        Row(Modifier.clickable { type.value = entry }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = type.value == entry, onClick = { type.value = entry })
                            Text(entry.displayLabel)
                        }
                    }
                    OutlinedTextField(value = description.value, onValueChange = { description.value = it }, label = { Text("Description") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = includeDiagnostics.value, onCheckedChange = { includeDiagnostics.value = it })
                        Text("Include diagnostic data")
                    }
                    // The privacy notice is shown whatever the checkbox says.
                    Text(ReportIssueController.PRIVACY_NOTICE)
                    if (dialogs.reportIssueResult.value.isNotEmpty()) Text(dialogs.reportIssueResult.value)
                }
            },
        )
    }
}
