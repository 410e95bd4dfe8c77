/*
 * Forwards an addressed UDS layer run to the view model's admitted UDS path, passing every
 * argument straight through with no checks of its own.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext

import zenvolor.entitlement.CommercialAdmission

private suspend fun executeAddressedLayer(
    model: ModulesViewModel,
    context: LayerExecutionContext,
    channel: UdsElm327Channel,
    scanId: String,
    admission: CommercialAdmission,
): DiagnosticLayerResult = model.executeAdmittedUdsLayer(context, channel, scanId, admission = admission)
