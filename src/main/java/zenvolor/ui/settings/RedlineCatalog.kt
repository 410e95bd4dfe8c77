package zenvolor.ui.settings

import zenvolor.ui.state.FuelType

/**
 * Sparse engine-code → rpm redline table.
 *
 * When no engine family matches, the default depends on fuel type:
 *
 *  * FuelType.GAS  → 6500
 *  * FuelType.DIESEL → 4200
 *  * FuelType.UNKNOWN (or null)  → no redline (null)
 *
 * When the engine model substring-matches a key in [ENGINE_REDLINES],
 * the family's typical redline is returned regardless of fuel type.
 *
 * **Updating**: edit [ENGINE_REDLINES] to add an engine family. Keys
 * are matched case-insensitively as a substring against the
 * user-supplied engine model with everything but letters and digits
 * stripped (e.g. a model field containing "N52B30" matches `"N52"`).
 * The longest matching key wins.
 */
object RedlineCatalog {

    /**
     * Keys must be uppercase letters and digits only, because the input is normalized that way; a
     * key with lowercase or punctuation never matches.
     */
    internal val ENGINE_REDLINES: Map<String, Int> = mapOf(
        // BMW petrol
        "M54" to 6500,
        "N20" to 6500,
        "N26" to 6500,
        "N52" to 7000,
        "N54" to 7000,
        "N55" to 7000,
        "B48" to 6500,
        "B58" to 7000,
        "N62" to 6500,
        "N63" to 6500,
        "S54" to 8000,
        "S55" to 7500,
        "S58" to 7200,
        "S65" to 8400,
        "S85" to 8250,
        // BMW diesel
        "M47" to 4800,
        "M57" to 4800,
        "N47" to 5000,
        "N57" to 5000,
        "B47" to 5000,
        // Mercedes
        "M156" to 7200,
        "OM642" to 4500,
        "OM651" to 4600,
        // VW / Audi
        "EA888" to 6800,
        "EA113" to 6800,
        "EA189" to 5000, // diesel TDI
        "EA288" to 5000,
        // Honda / Acura
        "K20" to 8000,
        "K24" to 7200,
        "B16" to 8200,
        "B18" to 8000,
        "F20C" to 8900,
        "F22C" to 8000,
        "R18" to 6800,
        "L15" to 6600,
        // Toyota
        "2ZZ" to 8200,
        "1ZZ" to 6600,
        "2GR" to 6600,
        "2JZ" to 6800,
        "A25A" to 6600,
        // Nissan
        "VQ35" to 6600,
        "VQ37" to 7500,
        "SR20" to 7500,
        "RB26" to 8000,
        "VR38" to 7000,
        // Subaru
        "EJ25" to 6700,
        "FA20" to 7400,
        // Mazda / rotary
        "13B" to 9000, // RX-7 / RX-8 era
        // Ford
        "COYOTE" to 7000,
        "ECOBOOST" to 6500,
        "VOODOO" to 8250,
        "POWERSTROKE" to 3600,
        // GM
        "LS1" to 6200,
        "LS2" to 6500,
        "LS3" to 6600,
        "LS7" to 7000,
        "LT1" to 6500,
        "LT4" to 6500,
        "DURAMAX" to 3400,
        // Chrysler
        "HEMI" to 5800,
        "CUMMINS" to 3200,
    )

    /** Default no-family-match redline for gas engines. */
    const val GAS_DEFAULT_REDLINE: Int = 6500

    /** Default no-family-match redline for diesel engines. */
    const val DIESEL_DEFAULT_REDLINE: Int = 4200

    /**
     * Maps the user's free-text engine model (e.g. "N52B30", "2JZ-GTE",
     * "7.3L POWERSTROKE") to a redline. The lookup is case-insensitive
     * substring matching on letters and digits only — the most-specific
     * (longest) matching key wins.
     *
     * Order of precedence:
     *  1. Substring match against the engine-family catalog (most
     *     specific = longest key wins). When a family is recognized
     *     the family's typical redline is used regardless of fuel
     *     type.
     *  2. When no family matches and [fuelType] is [FuelType.DIESEL],
     *     return [DIESEL_DEFAULT_REDLINE] (4200).
     *  3. When no family matches and [fuelType] is [FuelType.GAS],
     *     return [GAS_DEFAULT_REDLINE] (6500).
     *  4. Otherwise — [fuelType] is null or [FuelType.UNKNOWN] —
     *     return null.
     */
    fun lookup(engineModel: String?, fuelType: FuelType?): Int? {
        // Uppercasing before filtering makes the match case-insensitive. "2JZ-GTE" becomes
        // "2JZGTE", which contains "2JZ", and "7.3L POWERSTROKE" becomes "73LPOWERSTROKE".
        val normalized = (engineModel.orEmpty()).uppercase().filter { it.isLetterOrDigit() }
        // A null, empty or punctuation-only model skips the catalog and falls through to the
        // fuel-type default.
        if (normalized.isNotBlank()) {
            val match = ENGINE_REDLINES.entries
                .filter { normalized.contains(it.key) }
                .maxByOrNull { it.key.length }
            // A recognized family overrides fuel type, so "POWERSTROKE" returns 3600 even when
            // fuelType is GAS.
            if (match != null) return match.value
        }
        // There is no else branch, so any new FuelType value must be handled here for this to
        // compile.
        return when (fuelType) {
            FuelType.DIESEL -> DIESEL_DEFAULT_REDLINE
            FuelType.GAS -> GAS_DEFAULT_REDLINE
            FuelType.UNKNOWN, null -> null
        }
    }
}
