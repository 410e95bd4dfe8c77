/*
 * Holds one payload entry with its service, source ECU, raw bytes and optional decoded, DTC and
 * monitor-limit fields, and builds a string identity from them. allSources defaults to a set
 * holding just sourceEcu, or an empty set when that is null.
 */
package zenvolor.obd

data class SaePayloadRecord(
    val service: SaeService,
    val identifier: Int?,
    val frameNumber: Int?,
    val sourceEcu: String?,
    val data: List<Int>,
    val textValue: String? = null,
    val engineeringValue: Double? = null,
    val dtcCode: String? = null,
    val dtcCategory: SaeDtcCategory? = null,
    val manufacturerSpecific: Boolean? = null,
    val associatedDtc: String? = null,
    val mappedName: String? = null,
    val passed: Boolean? = null,
    val limitation: String? = null,
    val mid: Int? = null,
    val tid: Int? = null,
    val cid: Int? = null,
    val unit: String? = null,
    val minimumValue: Double? = null,
    val maximumValue: Double? = null,
    val minimumInclusive: Boolean? = null,
    val maximumInclusive: Boolean? = null,
    val allSources: Set<String> = sourceEcu?.let { setOf(it) }.orEmpty(),
) {
    // Keyed by MID/TID/CID when any is present, otherwise by identifier and the first and last data bytes
    val compositeIdentity: String
        get() {
            if (mid != null || tid != null || cid != null) {
                // A null source becomes HEADERLESS and each absent ID becomes "--", so a record
                // with only a MID yields service, HEADERLESS, the MID, then "--" twice.
                return "${service.name}:${sourceEcu ?: "HEADERLESS"}:${mid?.hex2() ?: "--"}:${tid?.hex2() ?: "--"}:${cid?.hex2() ?: "--"}"
            }
            // Empty data fills both byte slots with "--", and one byte fills both with the same
            // value, so records that differ only in middle bytes share an identity.
            val firstSignificantByte = data.getOrNull(0)?.hex2() ?: "--"
            val lastSignificantByte = data.lastOrNull()?.hex2() ?: "--"
            return "${service.name}:${sourceEcu ?: "HEADERLESS"}:${identifier?.hex2() ?: "--"}:$firstSignificantByte:$lastSignificantByte"
        }
}
