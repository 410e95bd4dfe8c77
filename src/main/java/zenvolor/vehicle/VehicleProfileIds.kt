package zenvolor.vehicle

import java.util.UUID

object VehicleProfileIds {
    private const val PREFIX = "veh_"
    private const val SUFFIX_LENGTH = 12

    /** Mint a fresh stable id: `veh_<12-hex>`. */
    fun new(): VehicleProfileId {
        // Dashes are removed so the 12-character suffix is plain hex, which matches the length
        // isWellFormed checks.
        val raw = UUID.randomUUID().toString().replace("-", "").take(SUFFIX_LENGTH)
        return VehicleProfileId("$PREFIX$raw")
    }

    /** True when the raw string is a well-formed stable id. */
    fun isWellFormed(raw: String): Boolean =
        raw.startsWith(PREFIX) &&
            raw.length == PREFIX.length + SUFFIX_LENGTH &&
            raw.drop(PREFIX.length).all { it.isLetterOrDigit() }
}
