package zenvolor.diagnostic.snapshot

import com.welrivex.dashobd.layers.DiagnosticProviderId
import kotlinx.serialization.Serializable

/** The module IDs completed for one diagnostic provider. */
@Serializable
data class OemModuleSummary(
    val providerId: DiagnosticProviderId,
    val moduleIds: List<String>,
)
