/*
 * Models one UDS request (service, optional subfunction, parameter bytes, risk level) and
 * serializes it in that order. Equality and hashing compare parameter bytes by content, so two
 * equal requests match. Companion factories build three ready-made commands, and only clearDtcAll
 * raises risk above LOW.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.safety.RiskLevel

data class UdsCommand(
    val service: UdsService,
    val subfunction: Int? = null,
    val parameters: ByteArray = ByteArray(0),
    val riskLevel: RiskLevel = RiskLevel.LOW,
) {
    /**
     * Emits the service SID, then the subfunction if one is set, then the parameters, so
     * readDtcByStatusMask() gives SID, 0x02, 0x09. toByte keeps only each Int's low eight bits.
     */
    fun toRequestBytes(): ByteArray {
        val payload = mutableListOf<Byte>()
        payload += service.sid.toByte()
        subfunction?.let { payload += it.toByte() }
        parameters.forEach { payload += it }
        return payload.toByteArray()
    }

    // Compares the parameter bytes by content rather than by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UdsCommand) return false
        return service == other.service &&
            subfunction == other.subfunction &&
            parameters.contentEquals(other.parameters) &&
            riskLevel == other.riskLevel
    }

    override fun hashCode(): Int {
        var result = service.hashCode()
        // A null subfunction hashes like 0, but equals still tells the two apart.
        result = 31 * result + (subfunction ?: 0)
        result = 31 * result + parameters.contentHashCode()
        result = 31 * result + riskLevel.hashCode()
        return result
    }

    companion object {
        fun testerPresent(): UdsCommand = UdsCommand(
            service = UdsService.TESTER_PRESENT,
            subfunction = 0x00,
        )

        fun clearDtcAll(): UdsCommand = UdsCommand(
            service = UdsService.CLEAR_DIAGNOSTIC_INFORMATION,
            parameters = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()),
            riskLevel = RiskLevel.MEDIUM,
        )

        fun readDtcByStatusMask(mask: Byte = 0x09): UdsCommand = UdsCommand(
            service = UdsService.READ_DTC_INFORMATION,
            subfunction = 0x02,
            parameters = byteArrayOf(mask),
        )
    }
}
