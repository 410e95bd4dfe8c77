/*
 * Submits a user issue report and turns the outcome into a status message. It collects the live
 * dashboard readings that map to normalized signals, recent error events for the connection
 * session and a vehicle label. The controller runs buildReportPackage through its builder
 * callback, and the package that callback creates is kept in a local variable so the success
 * branch can reuse its report id. On success it writes a diagnostic export file and tries to open
 * a share sheet. The final message is written to the Compose state on the main dispatcher.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionState
import zenvolor.bt.ConnectionStateRepository
import zenvolor.build.BuildMetadataLoader
import zenvolor.db.RepeatableUnsupportedRepositoryHolder
import zenvolor.domain.NormalizedSignal
import zenvolor.report.DiagnosticEventLog
import zenvolor.report.DiagnosticReportExporter
import zenvolor.report.IssueType
import zenvolor.report.ReportIssueControllerHolder
import zenvolor.report.ReportIssuePackage
import zenvolor.report.ReportPackageBuilder
import zenvolor.report.SubmitState
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.DashboardState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitReportIssue(
    dashboardState: DashboardState,
    logicalConnectionSessionId: String?,
    type: IssueType,
    desc: String,
    includeDiag: Boolean,
    context: Context,
    buildMetadataLoader: BuildMetadataLoader,
    diagnosticConnectionState: ConnectionState?,
    runtimeRepository: ConnectionStateRepository,
    diagnosticAdapterCandidate: AdapterCandidate?,
    beforeDtcCodes: List<String>,
    activeCarSettings: State<CarSettings>,
    adapterTransportId: String?,
    reportIssueResult: MutableState<String>
) {
    val controller = ReportIssueControllerHolder.getController()
    val liveRows = dashboardState.liveRows
    // Only rows whose command maps to a NormalizedSignal are kept, and toMap keeps the last row's
    // value if two rows map to the same signal.
    val signals = liveRows.mapNotNull { row -> pidCommandToNormalizedSignal(row.command)?.let { signal -> signal to row.value } }.toMap()
    // Matching is case-insensitive on "error" or "failed", and only the newest matches are kept,
    // so 40 matching events leave the last 25.
    val events = DiagnosticEventLog.recentEventsForConnectionSession(logicalConnectionSessionId)
        .filter { event -> event.contains("error", ignoreCase = true) || event.contains("failed", ignoreCase = true) }
        .takeLast(25)
    // Blank parts are dropped before joining, so "2019", "", "Civic", "" gives "2019 Civic"; if
    // every part is blank the label falls back to "Unknown Vehicle".
    val vehicleName = activeCarSettings.value.let { car ->
        listOf(car.year, car.make, car.model, car.trim).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Unknown Vehicle" }
    }
    var createdPackage: ReportIssuePackage? = null
    // submit returns only a SubmitState, so the package built inside the callback is captured in
    // createdPackage for the success branch to use.
    val result = controller.submit(type, desc, includeDiag) { builder ->
        buildReportPackage(
            type,
            desc,
            includeDiag,
            vehicleName,
            diagnosticAdapterCandidate,
            dashboardState,
            adapterTransportId,
            signals,
            beforeDtcCodes,
            events,
            builder
        ).also { createdPackage = it }
    }
    val status = when (result) {
        is SubmitState.Success -> {
            // This throws IllegalStateException if Success is reported without the builder
            // callback having run.
            val rip = checkNotNull(createdPackage)
            val exporter = DiagnosticReportExporter(context.applicationContext, buildMetadataLoader)
            val effectivePollRate = runtimeRepository.effectivePollRateNow()
            // A null hz is written as "unavailable" rather than left out, so these five keys are
            // always present.
            val effectivePollRateFields = mapOf(
                "effectiveRateSessionId" to effectivePollRate.connectionSessionId.toString(),
                "effectiveRateWindowMs" to effectivePollRate.windowMs.toString(),
                "effectiveRateTransactionCount" to effectivePollRate.transactionCount.toString(),
                "effectiveRateHz" to (effectivePollRate.hz?.toString() ?: "unavailable"),
                "effectiveRateAvailability" to effectivePollRate.availability.name
            )
            // With map addition, the poll-rate entries win if a key also appears in the connection
            // info.
            val connectionInfoFields = diagnosticConnectionInfo(diagnosticConnectionState) + effectivePollRateFields
            val snapshot = exporter.systemSnapshot(
                reportId = rip.reportId,
                issueType = type,
                userDescription = desc,
                includesDiagnosticData = includeDiag,
                connection = connectionInfoFields,
                adapter = diagnosticAdapterInfo(diagnosticAdapterCandidate, dashboardState),
                vehicle = diagnosticVehicleInfo(activeCarSettings.value),
                activeDtcs = beforeDtcCodes,
                liveValues = dashboardState.liveRows.associate { row -> row.command to "${row.value} ${row.unit}".trim() },
                configuredPids = dashboardState.liveRows.map { row -> row.command },
                recentErrors = events,
                connectionSessionId = logicalConnectionSessionId
            )
            // The NDJSON export is attached only when diagnostics are included, a vehicle key is
            // known and a repository exists; runCatching turns an export failure into null, so the
            // report is still written without it.
            val repeatableUnsupportedExport = if (includeDiag) {
                val vehicleKey = ConnectionRepositoryHolder.repository.vehicleKey.value
                val repeatableRepository = RepeatableUnsupportedRepositoryHolder.getRepository()
                if (vehicleKey != null && repeatableRepository != null) {
                    runCatching { repeatableRepository.exportNdjson(vehicleKey) }.getOrNull()
                } else {
                    null
                }
            } else {
                null
            }
            val export = exporter.export(snapshot, repeatableUnsupportedExport)
            DiagnosticEventLog.record("report", "Diagnostic report created", export.name, logicalConnectionSessionId)
            // Sharing runs on the main dispatcher, and any exception is caught, so a failed share
            // still reports the saved file's absolute path.
            val shareResult = runCatching {
                withContext(Dispatchers.Main) { shareReportPackage(context, export, rip) }
            }
            if (shareResult.isSuccess) {
                "Report saved and share sheet opened."
            } else {
                "Report saved: ${export.absolutePath}"
            }
        }
        is SubmitState.Error -> result.message
        else -> "Creating report…"
    }
    withContext(Dispatchers.Main) { reportIssueResult.value = status }
}

/**
 * Builds the base package from the controller's builder, then overlays the vehicle label and
 * adapter details. Each adapter field prefers the candidate and falls back to the dashboard
 * adapter name or adapterTransportId; firmware is empty when there is no probe identity.
 */
private fun buildReportPackage(
    type: IssueType,
    desc: String,
    includeDiag: Boolean,
    vehicleName: String,
    candidate: AdapterCandidate?,
    dashboardState: DashboardState,
    adapterTransportId: String?,
    signals: Map<NormalizedSignal, String>,
    beforeDtcCodes: List<String>,
    events: List<String>,
    builder: ReportPackageBuilder
): ReportIssuePackage {
    val base = builder.build(type, desc, includeDiag)
    // When includeDiag is false, every diagnostic field is emptied.
    return base.copy(
        vehicleDisplayName = vehicleName,
        adapterDisplayName = candidate?.displayName ?: dashboardState.adapterName,
        adapterConnectionType = candidate?.transportId ?: adapterTransportId.orEmpty(),
        adapterFirmware = candidate?.lastProbe?.rawAdapterIdentity.orEmpty(),
        supportedSignals = if (includeDiag) signals.keys.toList() else emptyList(),
        currentSignalValues = if (includeDiag) signals else emptyMap(),
        recentDtcs = if (includeDiag) beforeDtcCodes else emptyList(),
        recentConnectionErrors = if (includeDiag) events else emptyList()
    )
}
