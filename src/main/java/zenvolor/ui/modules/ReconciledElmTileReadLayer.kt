/*
 * Runs one tile read as a diagnostic layer. The ManifestedTileReadPlan subtype picks the path: the
 * UDS or the generic admitted execution. Every DTC evidence item emitted during the read is
 * appended to the shared responseEvidence list. Each collector wraps that same list, so the caller
 * sees one combined result.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext
import zenvolor.entitlement.CommercialAdmission

internal class ReconciledElmTileReadLayer(
    private val plan: ModulesViewModel.ManifestedTileReadPlan,
    private val model: ModulesViewModel,
    private val channel: UdsElm327Channel,
    private val scanId: String,
    private val responseEvidence: MutableList<TileDtcEvidence>,
    private val admission: CommercialAdmission,
) : suspend (LayerExecutionContext) -> DiagnosticLayerResult {
    override suspend fun invoke(context: LayerExecutionContext): DiagnosticLayerResult =
        when (plan) {
            is ModulesViewModel.ManifestedTileReadPlan.Uds -> model.executeAdmittedUdsLayer(
                context = context,
                channel = channel,
                scanId = scanId,
                emitEvidence = ReconciledUdsEvidenceCollector(responseEvidence),
                admission = admission,
            )
            is ModulesViewModel.ManifestedTileReadPlan.Generic -> model.executeAdmittedGenericLayer(
                context = context,
                channel = channel,
                scanId = scanId,
                emitEvidence = ReconciledGenericEvidenceCollector(responseEvidence),
                admission = admission,
            )
        }
}
