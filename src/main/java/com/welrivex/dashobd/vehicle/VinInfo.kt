package com.welrivex.dashobd.vehicle

/**
 * Result of decoding a VIN.
 *
 * `vin` echoes the VIN exactly as it was passed to the decoder.
 */
data class VinInfo(
    val vin: String,
    val modelYearResolution: ModelYearResolution,
    val make: String?,
    val plant: String?,
    val wmi: String
) {
    /**
     * This is null for every outcome except Resolved, including Ambiguous, Conflict and Invalid.
     */
    @Deprecated("Use modelYearResolution so ambiguous VIN year codes are not lost")
    val modelYear: Int? get() = modelYearResolution.resolvedYearOrNull()
}
