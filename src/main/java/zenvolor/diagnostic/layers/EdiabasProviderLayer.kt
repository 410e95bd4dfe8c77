package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticLayer
import com.welrivex.dashobd.layers.DiagnosticLayerDescriptor
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.layers.LayerPlanReason
import com.welrivex.dashobd.layers.LayerResolutionContext
import com.welrivex.dashobd.layers.ResolvedLayerDecision

/**
 * Adapter that places an EDIABAS-backed run function behind the diagnostic-layer boundary.
 */
internal class EdiabasProviderLayer(
    override val descriptor: DiagnosticLayerDescriptor,
    override val providerDescriptor: DiagnosticProviderDescriptor,
    override val route: DiagnosticRouteDescriptor,
    private val run: suspend (LayerExecutionContext) -> DiagnosticLayerResult
) : DiagnosticLayer {
    /**
     * The context is ignored, so even a bmwUnavailable layer resolves as applicable here; its
     * unavailability is expressed only through the copied descriptor's applicability.
     */
    override suspend fun resolve(context: LayerResolutionContext): ResolvedLayerDecision =
        ResolvedLayerDecision.applicable()

    /**
     * Results and exceptions from run pass straight through to the caller.
     */
    override suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult = run(context)

    companion object {
        // The route literal (CAN transport, bmw-ediabaslib) is repeated in bmwUnavailable, so both
        // must be changed together to keep the two BMW layers on the same route.
        fun bmw(run: suspend (LayerExecutionContext) -> DiagnosticLayerResult): DiagnosticLayer =
            EdiabasProviderLayer(
                BmwEdiabasProvider.layerDescriptor,
                BmwEdiabasProvider.descriptor,
                DiagnosticRouteDescriptor("active", "zenvolor-proven", "can", "ediabas", "bmw-ediabaslib"),
                run
            )

        /**
         * BMW layer marked unavailable with the given detail; executing it yields no data.
         */
        fun bmwUnavailable(detail: String): DiagnosticLayer =
            EdiabasProviderLayer(
                BmwEdiabasProvider.layerDescriptor.copy(
                    applicability = LayerApplicability.Unavailable(
                        LayerPlanReason.PROVIDER_UNAVAILABLE,
                        detail
                    )
                ),
                BmwEdiabasProvider.descriptor,
                DiagnosticRouteDescriptor("active", "zenvolor-proven", "can", "ediabas", "bmw-ediabaslib"),
                { DiagnosticLayerResult(LayerOutcomeStatus.NO_DATA) }
            )

        // Differs from bmw only in its VAG descriptors and a route that names kline transport and
        // vag-ediabaslib.
        fun vag(run: suspend (LayerExecutionContext) -> DiagnosticLayerResult): DiagnosticLayer =
            EdiabasProviderLayer(
                VagEdiabasProvider.layerDescriptor,
                VagEdiabasProvider.descriptor,
                DiagnosticRouteDescriptor("active", "zenvolor-proven", "kline", "ediabas", "vag-ediabaslib"),
                run
            )
    }
}
