/*
 * Runs the UDS read for the address pairs that the layer context supplies. Each pair becomes a
 * module, then duplicate address pairs are dropped and the read is dispatched as work owned by the
 * context. A returned report is stored in the shared udsReport holder. The completion callback
 * then gets the ids of modules whose status is OK or NO_FAULTS.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.uds.UdsModuleStatus
import com.welrivex.dashobd.uds.UdsScanReport
import com.welrivex.dashobd.vehicle.VehicleModule

import kotlin.jvm.internal.Ref

internal class RunAddressedUdsLayer(
    private val model: ModulesViewModel,
    private val session: DiagnosticSession,
    private val catalogModules: List<VehicleModule>,
    private val elmSetup: List<String>,
    private val udsReport: Ref.ObjectRef<UdsScanReport>,
    private val complete: (List<String>, LayerOutcomeStatus) -> DiagnosticLayerResult,
) {
    suspend operator fun invoke(context: LayerExecutionContext): DiagnosticLayerResult {
        // Catalog entries addressed through the functional 7DF request also match any physical request id.
        val addressed = context.addressPairs.map { pair ->
            val catalog = catalogModules.find {
                // Addresses are parsed as hex, so catalog "7E8" matches response id 0x7E8; a
                // catalog request of "7DF" accepts any request id, and blank addresses never
                // parse, so such entries never match.
                it.responseAddress.toUIntOrNull(16) == pair.responseId &&
                    (it.requestAddress.toUIntOrNull(16) == pair.requestId ||
                        it.requestAddress.equals("7DF", ignoreCase = true))
            }
            // Matched catalog entries take the pair's real ids as unpadded uppercase hex (0x7E0
            // becomes "7E0"); unmatched pairs become a read-only module such as "UDS_7E8" named
            // "UDS ECU 7E8".
            catalog?.copy(requestAddress = pair.requestId.toString(16).uppercase(), responseAddress = pair.responseId.toString(16).uppercase())
                ?: VehicleModule("UDS_${pair.responseId.toString(16).uppercase()}", "UDS ECU ${pair.responseId.toString(16).uppercase()}", pair.requestId.toString(16).uppercase(), pair.responseId.toString(16).uppercase(), supportsReadDtc = true, supportsClearDtc = false)
        }.distinctBy { it.requestAddress to it.responseAddress }
        // A null report means no scan result was produced, so the layer completes as NO_DATA with
        // no module ids.
        return context.dispatchOwnedWork(context.workItems, runAddressedUdsReport(model, session, addressed, elmSetup)).let { report ->
            if (report != null) {
                udsReport.element = report
                // COMPLETED needs at least one module reached; a report that reached none still
                // completes as NO_DATA.
                complete(report.results.filter { it.status in setOf(UdsModuleStatus.OK, UdsModuleStatus.NO_FAULTS) }.map { it.module.id }, if (report.modulesReached > 0) LayerOutcomeStatus.COMPLETED else LayerOutcomeStatus.NO_DATA)
            } else complete(emptyList(), LayerOutcomeStatus.NO_DATA)
        }
    }
}
