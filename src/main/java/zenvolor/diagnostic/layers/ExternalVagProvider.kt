/*
 * Registers an external engine client as a module-discovery provider under a fixed id, limited to
 * two manufacturers, by passing it to the external provider factory.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderRegistration
import com.welrivex.dashobd.layers.SupportedVehicleScope
import com.welrivex.dashobd.layers.external.ExternalEngineClient
import com.welrivex.dashobd.layers.external.ExternalProviderFactory

/**
 * Emits the external VAG registration through the external provider factory.
 */
object ExternalVagProvider {
    /**
     * This id is passed as the providerId on every registration this object produces.
     */
    const val PROVIDER_ID = "external-vag-engine"

    /**
     * Confidence defaults to offline-tested unless the caller passes another level.
     */
    fun registration(
        client: ExternalEngineClient,
        confidence: DiagnosticProviderConfidence =
            DiagnosticProviderConfidence.OFFLINE_TESTED
    ): DiagnosticProviderRegistration =
        ExternalProviderFactory.moduleDiscoveryRegistration(
            providerId = PROVIDER_ID,
            client = client,
            confidence = confidence,
            supportedVehicles = SupportedVehicleScope.Manufacturers(
                setOf("Audi", "Volkswagen")
            )
        )
}
