package zenvolor.bt

/** Timeout for cancelling a pending peripheral connect. */
private const val PENDING_PERIPHERAL_CANCEL_TIMEOUT_MS: Long = 200
