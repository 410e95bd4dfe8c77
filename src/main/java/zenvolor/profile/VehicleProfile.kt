package zenvolor.profile

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.DiagnosticConnectorType
import zenvolor.domain.VehicleCategory

/**
 * VehicleProfile
 *
 * Represents the identity of a vehicle. Most fields are nullable so that a profile
 * can be built from whatever diagnostic data is available.
 */
data class VehicleProfile(

    /** Unique internal ID for this profile instance */
    val id: String,

    // ── Vehicle category ─────────────────────────────────────────────────────

    /** Vehicle category. Defaults to UNKNOWN. */
    val vehicleCategory: VehicleCategory = VehicleCategory.UNKNOWN,

    // ── Basic identity ────────────────────────────────────────────────────────

    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val engineDescription: String? = null,
    val fuelType: String? = null,

    // ── Diagnostic context ────────────────────────────────────────────────────

    /** Detected connector/interface type. Defaults to UNKNOWN. */
    val connectorType: DiagnosticConnectorType = DiagnosticConnectorType.UNKNOWN,

    /** Detected diagnostic protocol family. Defaults to UNKNOWN. */
    val detectedProtocol: DiagnosticProtocolFamily = DiagnosticProtocolFamily.UNKNOWN,

    /**
     * True if this profile represents a motorcycle-first detection.
     */
    val isMotorcycleBeta: Boolean = false,

    /**
     * Human-readable display name.
     * Auto-generated from year/make/model if not set explicitly.
     */
    val displayName: String = buildDisplayName(year, make, model),
) {
    /**
     * The default profile leaves every optional field unset, so its displayName is "Unknown
     * Vehicle".
     */
    companion object {
        /** Blank default profile */
        val default = VehicleProfile(id = "default")

        /**
         * Joins the non-null parts with single spaces, e.g. (2019, "Honda", null) gives "2019
         * Honda". A data-class copy() keeps the existing displayName and does not rebuild it from
         * a new year, make or model.
         */
        fun buildDisplayName(year: Int?, make: String?, model: String?): String {
            val parts = listOfNotNull(year?.toString(), make, model)
            // The fallback applies only when year, make and model are all null.
            return if (parts.isEmpty()) "Unknown Vehicle" else parts.joinToString(" ")
        }
    }
}
