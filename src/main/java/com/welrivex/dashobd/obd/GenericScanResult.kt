package com.welrivex.dashobd.obd

/**
 * Result of one generic DTC scan: stored (mode 03), pending (mode 07) and permanent (mode 0A)
 * codes, the raw replies joined one mode a line, and each mode's own result (null when that mode
 * was not read).
 */
data class GenericScanResult(
    val status: GenericScanStatus,
    val storedCodes: List<String> = emptyList(),
    val pendingCodes: List<String> = emptyList(),
    val permanentCodes: List<String> = emptyList(),
    val rawResponse: String = "",
    val stored: GenericDtcModeResult? = null,
    val pending: GenericDtcModeResult? = null,
    val permanent: GenericDtcModeResult? = null,
)
