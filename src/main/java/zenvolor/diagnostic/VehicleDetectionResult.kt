package zenvolor.diagnostic

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.VehicleCategory

/**
 * Vehicle detection result
 */
data class VehicleDetectionResult(
    val vehicleCategory: VehicleCategory = VehicleCategory.UNKNOWN,
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val engineDescription: String? = null,
    val detectedProtocol: DiagnosticProtocolFamily = DiagnosticProtocolFamily.UNKNOWN,
    val isSuccessful: Boolean = false,
    val errorMessage: String? = null
)
