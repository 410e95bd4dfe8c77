package com.welrivex.dashobd.uds.iocontrol

/** Decoded InputOutputControlByIdentifier positive response. */
data class IoControlResponse(
    /** Echoed 16-bit DID. */
    val did: Int,

    /**
     * Control status bytes following the DID; empty when the response
     * carries none.
     */
    val controlStatusRecord: ByteArray,
) {
    /**
     * Arrays compare by identity by default, so contentEquals is used here, and hashCode uses
     * contentHashCode to stay consistent with it.
     */
    override fun equals(other: Any?): Boolean =
        other is IoControlResponse &&
                did == other.did &&
                controlStatusRecord.contentEquals(other.controlStatusRecord)

    override fun hashCode(): Int =
        did * 31 + controlStatusRecord.contentHashCode()
}
