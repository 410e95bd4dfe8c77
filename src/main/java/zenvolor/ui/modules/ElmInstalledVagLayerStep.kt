/*
 * Binds a ModulesViewModel, a UdsElm327Channel, a scan id and a CommercialAdmission into a suspend
 * layer step, so each LayerExecutionContext is passed to executeAdmittedUdsLayer with those fixed
 * values.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext
import zenvolor.entitlement.CommercialAdmission

internal class ElmInstalledVagLayerStep(
    private val model: ModulesViewModel,
    private val channel: UdsElm327Channel,
    private val scanId: String,
    private val admission: CommercialAdmission,
) : suspend (LayerExecutionContext) -> DiagnosticLayerResult {
    /**
     * This differs from ElmInstalledStandardLayerStep only in the view model method it calls.
     */
    override suspend fun invoke(context: LayerExecutionContext): DiagnosticLayerResult =
        model.executeAdmittedUdsLayer(
            context = context,
            channel = channel,
            scanId = scanId,
            admission = admission,
        )
}
