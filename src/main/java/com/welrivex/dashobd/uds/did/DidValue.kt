/*
 * Wraps a data identifier's raw bytes together with its catalog entry, its range and, for ASCII
 * catalog entries, printable text. The of factory derives the catalog entry and range from the ID
 * alone, so callers supply only the ID and bytes.
 */
package com.welrivex.dashobd.uds.did

data class DidValue(
    val did: Int,
    val raw: ByteArray,
    /** Non-null only for ASCII-formatted identifiers with printable content. */
    val text: String?,
    val catalog: StandardDid?,
    val range: DidRange,
) {
    /**
     * Compares raw by content because ByteArray equality is by identity; hashCode below mirrors
     * this so equal values hash alike.
     */
    override fun equals(other: Any?) =
        other is DidValue &&
            did == other.did &&
            raw.contentEquals(other.raw) &&
            text == other.text &&
            catalog == other.catalog &&
            range == other.range

    override fun hashCode(): Int {
        var result = did
        result = 31 * result + raw.contentHashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (catalog?.hashCode() ?: 0)
        result = 31 * result + range.hashCode()
        return result
    }

    companion object {
        fun of(did: Int, raw: ByteArray): DidValue {
            val standard = StandardDid.byId(did)
            return DidValue(
                did = did,
                raw = raw,
                text = if (standard?.format == DidFormat.ASCII) decodeAscii(raw) else null,
                catalog = standard,
                range = StandardDid.rangeOf(did),
            )
        }

        /**
         * Masks each byte to unsigned, keeps only 0x20..0x7E and trims, e.g. 00 41 42 20 gives
         * "AB"; input with no printable bytes gives null.
         */
        private fun decodeAscii(raw: ByteArray): String? =
            raw.map { it.toInt() and 0xFF }
                .filter { it in 0x20..0x7E }
                .map { it.toChar() }
                .joinToString(separator = "")
                .trim()
                .takeIf { it.isNotEmpty() }
    }
}
