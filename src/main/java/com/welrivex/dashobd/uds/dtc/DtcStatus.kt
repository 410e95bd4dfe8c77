package com.welrivex.dashobd.uds.dtc

/**
 * The standard UDS 8-bit DTC status byte.
 */
data class DtcStatus(val raw: Int) {
    /** 0x01 — the test that detected this DTC failed on its last run. */
    val testFailed get() = raw and 0x01 != 0
    /** 0x02 — failed during the current operation cycle. */
    val testFailedThisOperationCycle get() = raw and 0x02 != 0
    /** 0x04 — pending. */
    val pendingDtc get() = raw and 0x04 != 0
    /** 0x08 — confirmed. */
    val confirmedDtc get() = raw and 0x08 != 0
    /** 0x10 — the test has not completed since the DTC memory was cleared. */
    val testNotCompletedSinceLastClear get() = raw and 0x10 != 0
    /** 0x20 — failed since the last DTC clear. */
    val testFailedSinceLastClear get() = raw and 0x20 != 0
    /** 0x40 — not completed during the current operation cycle. */
    val testNotCompletedThisOperationCycle get() = raw and 0x40 != 0
    /** 0x80 — a warning indicator is requested. */
    val warningIndicatorRequested get() = raw and 0x80 != 0
}
