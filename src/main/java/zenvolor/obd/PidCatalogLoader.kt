package zenvolor.obd

/**
 * Holds bare PID numbers, not the four-character Mode 01 command strings.
 */
private val CriticalFastPidIds = setOf(0x0C, 0x0D)
