package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.ProbeCause
import com.welrivex.dashobd.vehicle.VehicleModule

/**
 * UI-side representation of a single vehicle module.
 */
data class ModuleUiState(
    val module: VehicleModule,
    val dtcCount: Int = 0,
    val dtcCodes: List<String> = emptyList(),
    val pendingDtcCodes: List<String> = emptyList(),
    val permanentDtcCodes: List<String> = emptyList(),
    /** Rich per-code model; empty by default. */
    val dtcDetails: List<ModuleDtcUiState> = emptyList(),
    val lastScanned: Long? = null,
    val isScanning: Boolean = false,
    val clearSupported: Boolean = false,
    /** Failure text, if any. */
    val error: String? = null,
    /**
     * Classified scan verdict. Null until a scan has classified this module.
     */
    val verdict: ProbeCause? = null,
    /**
     * Explanation accompanying [verdict].
     */
    val reason: String? = null,
    val provenanceLabels: List<String> = emptyList(),
    val providerId: String? = null,
    val tileIdentity: ModuleTileIdentity? = null
)
