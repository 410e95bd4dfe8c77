/*
 * Hands a Ford layer run to the view model's admitted Ford path, but only once a Ford adapter
 * capability is present.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.ford.FordAdapterCapability
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext

import zenvolor.entitlement.CommercialAdmission

/**
 * requireNotNull throws IllegalArgumentException when fordCapability is null, so the view model is
 * never reached without a capability.
 */
internal suspend fun executeFordLayer(
    model: ModulesViewModel,
    context: LayerExecutionContext,
    channel: UdsElm327Channel,
    scanId: String,
    fordCapability: FordAdapterCapability?,
    admission: CommercialAdmission,
): DiagnosticLayerResult = model.executeAdmittedFordLayer(
    context,
    channel,
    scanId,
    requireNotNull(fordCapability),
    admission,
)
