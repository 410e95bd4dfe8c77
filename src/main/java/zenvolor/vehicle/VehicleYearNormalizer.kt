package zenvolor.vehicle

import java.time.Year
import java.time.ZoneOffset

/**
 * Normalizes a vehicle model-year input against three candidate sources, in
 * precedence order:
 *
 * 1. [vinDecodedYear] — a year decoded from the VIN. Always wins.
 * 2. [userEnteredRaw] — the user-entered year text, trimmed. Kept in
 *    [NormalizedVehicleYear.malformedRaw] unless it parses to a valid year.
 * 3. [existingTrustedYear] — a previously trusted year. Consulted ONLY when (1)
 *    and (2) both produced no valid year AND the trimmed input is a number of
 *    1 to 3 characters that the trusted year ends with.
 *
 * Valid years are >= 1886 and <= the current UTC year + 1.
 */
fun normalizeVehicleYear(
    vinDecodedYear: Int?,
    userEnteredRaw: String?,
    existingTrustedYear: Int?,
): NormalizedVehicleYear {
    // Allows one model year ahead of the current UTC year.
    val maxYear = Year.now(ZoneOffset.UTC).value + 1

    fun validYear(year: Int?): Int? = year?.takeIf { it in 1886..maxYear }

    // 1. VIN decode always wins.
    val vinYear = validYear(vinDecodedYear)
    if (vinYear != null) return NormalizedVehicleYear(year = vinYear, malformedRaw = null)

    // Blank or whitespace-only input counts as absent, so malformedRaw is null rather than
    // empty.
    val raw = userEnteredRaw?.trim()?.takeIf { it.isNotEmpty() }

    // 2. A valid year parsed from the user's entry.
    if (raw != null) {
        val enteredYear = validYear(raw.toIntOrNull())
        if (enteredYear != null) return NormalizedVehicleYear(year = enteredYear, malformedRaw = null)
    }

    // 3. Carried-forward year whose last 1-3 digits match the entry.
    val trustedYear = validYear(existingTrustedYear)
    // Example: trusted 2019 with entry "19", "9" or "019" yields 2019. Entry "20" does not match.
    val isKnownShorthandPrefix =
        trustedYear != null &&
            raw != null &&
            raw.toIntOrNull() != null &&
            raw.length in 1..3 &&
            trustedYear.toString().endsWith(raw)
    // The year comes from the trusted value, but the user's shorthand is still reported as
    // malformedRaw.
    if (isKnownShorthandPrefix) return NormalizedVehicleYear(year = trustedYear, malformedRaw = raw)

    // 4. Fail closed: absent/malformed stays malformedRaw, never a stale year.
    return NormalizedVehicleYear(year = null, malformedRaw = raw)
}
