package zenvolor.bt

/**
 * Each constant names one source of demand for a live PID.
 */
internal enum class LivePidDemandSource {
    VISIBLE,
    SYNTHETIC,
    DRIVE_LOG
}
