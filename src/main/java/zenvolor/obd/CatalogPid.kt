package zenvolor.obd

import java.util.Locale

/**
 * One OBD2 PID definition.
 *
 * formula: the raw expression evaluated against the payload bytes (e.g. "(((A*256)+B)/4)-4096")
 * acceptedMaxPayloadLength: maximum valid response bytes; payload length must lie between dataLength and this bound.
 * assignable: whether the PID is offered for selection (drives the default visibility).
 * invalidWhenAllFf: value FF..FF is rejected as invalid (not decoded)
 */
data class CatalogPid(
    val pid: Int,
    val name: String,
    val unit: String,
    val dataLength: Int,
    val formula: String,
    val acceptedMaxPayloadLength: Int = dataLength,
    val decimals: Int = 0,
    val assignable: Boolean = true,
    val forcePoll: Boolean = false,
    val slowPoll: Boolean = false,
    val pollTier: PollTier = if (slowPoll) PollTier.SLOW else PollTier.MEDIUM,
    val invalidWhenAllFf: Boolean = false,
    val serviceIdentifier: String = "01",
    val sourceEcuPolicy: String = "PER_ECU_PREFERRED_7E8_THEN_LOWEST",
    val supportBitmapRange: String = String.format(Locale.US, "01%02X", ((pid - 1) / 32) * 32),
    val supportBitIndex: Int = (pid - 1) % 32,
    val rawWidthBits: Int = dataLength * 8,
    val signedness: String = "UNSIGNED",
    val sentinelHex: List<String> = if (invalidWhenAllFf) listOf("FF".repeat(dataLength)) else emptyList(),
    val overflowBehavior: String = "REJECT_OUT_OF_BYTE_RANGE",
    val displayUnits: List<String> = listOf(unit),
    val normalizedMinimum: Double = Double.NaN,
    val normalizedMaximum: Double = Double.NaN,
    val aggregation: String = "SINGLE_DETERMINISTIC_SOURCE",
    val defaultVisibility: String = if (assignable) "SELECTABLE" else "HIDDEN",
    val cadenceMs: Long = when (pollTier) {
        PollTier.FAST -> 250L
        /**
         * Default tier: 750 ms. With slowPoll true, the tier becomes SLOW and the cadence 2000 ms.
         */
        PollTier.MEDIUM -> 750L
        PollTier.SLOW -> 2_000L
        PollTier.EVENT -> 10_000L
    },
    val freshPresentation: String = "FRESH_ONLY_COUNTS_ACTIVE",
    val retainedPresentation: String = "LAST_KNOWN_WITH_AGE",
    val stalePresentation: String = "STALE_NOT_LIVE",
    val exportBehavior: String = "EXPORT_ONLY_PHYSICAL_POSITIVE_AS_FRESH",
    val genericOwner: String = "SAE_GENERIC",
    val oemOwner: String = "NOT_YET_MAPPED",
    val fallback: String = "NOT_YET_MAPPED",
    val sourceIdentity: String = "UNVERIFIED",
    val sourceKind: String = "UNVERIFIED",
    val rightsBasis: String = "UNVERIFIED",
    val redistributionStatus: String = "NOT_ASSERTED",
    val reviewedAt: String = "UNVERIFIED",
    val reviewNote: String = "UNVERIFIED",
    val reviewRecordId: String = "UNVERIFIED",
    val verificationStatus: String = "VERIFIED_TEST_DEFAULT",
    val productionBehavior: String = "ACTIVE",
) {
    // Locale.US keeps the hex digits ASCII. pid 0x0C gives "010C".
    val command: String = String.format(Locale.US, "01%02X", pid)
    val pidCommand: PidCommand = PidCommand.from(command)

    // productionBehavior must be exactly "ACTIVE". Any status starting with "VERIFIED", including
    // the default "VERIFIED_TEST_DEFAULT", passes.
    fun isVerifiedForProduction(): Boolean =
        productionBehavior == "ACTIVE" && verificationStatus.startsWith("VERIFIED")

    fun isActiveAssignable(): Boolean = isVerifiedForProduction() && assignable

    /**
     * Evaluate the formula with the given payload bytes.
     * Returns null if the PID is not verified for production, the payload is invalid,
     * or the result is not finite.
     *
     * @param payload List of byte values, e.g. [0x1A, 0xF8]
     */
    fun decodeValue(payload: List<Int>): Double? {
        // Unverified entries return null even for well-formed payloads.
        if (!isVerifiedForProduction()) return null
        // Accept only payloads between dataLength and acceptedMaxPayloadLength bytes.
        if (payload.size !in dataLength..acceptedMaxPayloadLength) return null

        // Validate all bytes are in range 0..255
        if (payload.any { it < 0 || it > 255 }) return null

        // Reject the FF..FF invalid pattern
        if (invalidWhenAllFf && payload.all { it == 255 }) return null

        // NaN or infinite results become null, so callers only ever see finite numbers or null.
        return FormulaEvaluator.evaluate(formula, payload)
            .takeIf { it.isFinite() }
    }

    /**
     * Decode and format as a human-readable display string.
     * Returns null if the value cannot be decoded.
     */
    fun decodeDisplay(payload: List<Int>): String? {
        val value = decodeValue(payload) ?: return null
        // Math.round rounds halves up, e.g. 2.5 becomes "3" and -2.5 becomes "-2".
        return if (decimals == 0) {
            // Locale.US forces '.' as the separator, e.g. 3.14159 with decimals 1 gives "3.1".
            Math.round(value).toString()
        } else {
            "%.${decimals}f".format(Locale.US, value)
        }
    }

    // Equality uses pid alone, so entries that differ in formula or name still compare equal, and
    // a set or map keeps one entry per pid.
    override fun equals(other: Any?): Boolean =
        other is CatalogPid && pid == other.pid

    // Hash matches equals, which compares pid only.
    override fun hashCode(): Int = pid

    // Shows the request string, e.g. "010C", not the name.
    override fun toString(): String = command
}
