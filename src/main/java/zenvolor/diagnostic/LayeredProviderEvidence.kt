package zenvolor.diagnostic

import com.welrivex.dashobd.layers.DiagnosticDataProvenance
import com.welrivex.dashobd.layers.DiagnosticExecutableAvailability
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderHealth
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderImplementationKind
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.LayerDecisionStatus
import com.welrivex.dashobd.layers.LayerExecutionReason
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.layers.LayerPlanReason
import com.welrivex.dashobd.layers.LayerPlanStatus
import kotlinx.serialization.Serializable

/** Structured planning and runtime evidence for a layered-provider decision. */
@Serializable
data class LayeredProviderEvidence(
    val providerId: DiagnosticProviderId,
    val implementationKind: DiagnosticProviderImplementationKind,
    val planningApplicability: LayerPlanStatus,
    val runtimeResolution: LayerDecisionStatus? = null,
    val runtimeResolutionReason: LayerPlanReason? = null,
    val applicabilityDetail: String? = null,
    val dataPackageId: String,
    val dataProvenance: DiagnosticDataProvenance,
    val capabilities: List<DiagnosticProviderCapability> = emptyList(),
    val verificationLevel: DiagnosticProviderConfidence,
    val providerHealth: DiagnosticProviderHealth? = null,
    val actualConfidence: DiagnosticProviderConfidence? = null,
    val requiredConfidence: DiagnosticProviderConfidence? = null,
    val diagnosticDataAvailable: Boolean? = null,
    val transportAvailable: Boolean? = null,
    val missingTransportCapabilities: List<DiagnosticTransportCapability> = emptyList(),
    val executableAvailability: DiagnosticExecutableAvailability? = null,
    val runtimeOutcome: LayerOutcomeStatus? = null,
    val runtimeExecutionReason: LayerExecutionReason? = null,
    val supersededByProviderIds: List<DiagnosticProviderId> = emptyList(),
    val supersededWork: List<LayeredSupersededWorkEvidence> = emptyList(),
)
