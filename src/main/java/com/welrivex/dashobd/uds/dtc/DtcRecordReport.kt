package com.welrivex.dashobd.uds.dtc

/**
 * Reply for a record read. [code]/[status] are set when the reply leads with a DTC, otherwise null.
 * [recordData] is the remainder, carried opaque.
 */
data class DtcRecordReport(val code: String?, val status: DtcStatus?, val recordData: ByteArray) {
    /**
     * ByteArray compares by identity, so equals and hashCode are overridden to use array content.
     */
    override fun equals(other: Any?) = other is DtcRecordReport && code == other.code &&
        status == other.status && recordData.contentEquals(other.recordData)
    override fun hashCode() = 31 * (31 * (code?.hashCode() ?: 0) + (status?.hashCode() ?: 0)) + recordData.contentHashCode()
}
