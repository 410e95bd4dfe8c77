/*
 * Builds a logging identity from a normalized VIN and a profile id, which is chosen by precedence.
 */
package zenvolor.logging

import com.welrivex.dashobd.obd.VinParser
import zenvolor.diagnostic.DiagnosticEvidenceEvent
import java.util.Locale

object VehicleLoggingIdentityResolver {
    fun resolve(liveVin: String?, vehicleProfileIdHint: String?, overrideMake: String?): VehicleLoggingIdentity {
        val vin = normalizedVinOrNull(liveVin)
        // The order is: a non-blank hint, then vin- plus the redacted VIN, then a non-blank make,
        // then default. For example, the hint " My Car " gives my-car.
        val profileId = vehicleProfileIdHint?.takeIf { it.isNotBlank() }?.let(::normalizeProfileId) ?: vin?.let { "vin-${DiagnosticEvidenceEvent.redactStableId(it)}" } ?: overrideMake?.takeIf { it.isNotBlank() }?.let(::normalizeProfileId) ?: "default"
        return VehicleLoggingIdentity(vin, profileId)
    }
    /**
     * Input is trimmed and upper-cased before validation, and blank or invalid input gives null.
     */
    private fun normalizedVinOrNull(vin: String?): String? = vin?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotBlank() && VinParser.isValid(it) }
    /**
     * Runs of whitespace become one hyphen.
     */
    private fun normalizeProfileId(value: String): String = value.trim().lowercase(Locale.US).replace(Regex("\\s+"), "-")
}
