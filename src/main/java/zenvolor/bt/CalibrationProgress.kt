package zenvolor.bt

/**
 * Calibration state together with its transaction, payload and command counts.
 */
data class CalibrationProgress(
    val state: CalibrationState = CalibrationState.NotStarted,
    val transactionCount: Int = 0,
    val successfulPayloadCount: Int = 0,
    val successfulTransactionCount: Int = 0,
    val distinctCommandCount: Int = 0,
)
