/*
 * Runs the Ford DTC-read step of a layered scan. It picks target modules from the context and
 * dispatches an owned-work scan that turns any failure other than cancellation into an all-error
 * report. The report is stored in the shared fordReport ref, then mapped to a layer result through
 * the caller's complete callback.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.ford.FordAdapterCapability
import com.welrivex.dashobd.ford.FordModuleReadResult
import com.welrivex.dashobd.ford.FordReadStatus
import com.welrivex.dashobd.ford.FordScanReport
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import zenvolor.diagnostic.layers.FordDiagnosticLayer
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

private suspend fun modulesViewModelRunScanRegistry(
    fordCapability: FordAdapterCapability?,
    model: ModulesViewModel,
    fordReport: Ref.ObjectRef<FordScanReport?>,
    elmSetup: List<String>,
    context: LayerExecutionContext,
    session: DiagnosticSession,
    complete: (List<String>, LayerOutcomeStatus) -> DiagnosticLayerResult,
): DiagnosticLayerResult {
    // Throws IllegalArgumentException when no Ford capability is given, so callers must reach this
    // step only with one.
    val capability = requireNotNull(fordCapability)
    val targets = FordDiagnosticLayer.awardedDtcReadModules(model.fordModules, context)
    // With no awarded modules nothing is dispatched, and the layer finishes as NO_DATA with no
    // ids.
    if (targets.isEmpty()) return complete(emptyList(), LayerOutcomeStatus.NO_DATA)

    val report = context.dispatchOwnedWork(
        FordDiagnosticLayer.dtcReadWorkItems(targets),
    ) { lease ->
        try {
            model.fordScan(session.withPhysicalWriteAuthorization(lease), targets, capability, elmSetup)
        } catch (cancellation: CancellationException) {
            // Rethrowing lets cancellation stop the coroutine instead of being recorded as an
            // adapter error for every module.
            throw cancellation
        } catch (error: Throwable) {
            // A failed scan reports every targeted module as an adapter error.
            FordScanReport(
                modulesConfigured = targets.size,
                modulesReached = 0,
                totalFaults = 0,
                results = targets.map { module ->
                    FordModuleReadResult(
                        module = module,
                        status = FordReadStatus.ADAPTER_ERROR,
                        note = error.message ?: "exception",
                    )
                },
            )
        }
    }
    // A null report from dispatchOwnedWork also ends as NO_DATA and leaves fordReport unchanged.
    if (report == null) return complete(emptyList(), LayerOutcomeStatus.NO_DATA)
    // Stored before filtering, so readers of the ref see every module, including failed ones.
    fordReport.element = report
    // Only OK and NO_FAULTS count as completed. For example, three targets with one ADAPTER_ERROR
    // give two ids, while the fallback report has modulesReached 0 and so yields NO_DATA with no
    // ids.
    val completed = report.results.filter { result ->
        result.status == FordReadStatus.OK || result.status == FordReadStatus.NO_FAULTS
    }
    return complete(
        completed.map { result -> result.module.id },
        if (report.modulesReached > 0) LayerOutcomeStatus.COMPLETED else LayerOutcomeStatus.NO_DATA,
    )
}
