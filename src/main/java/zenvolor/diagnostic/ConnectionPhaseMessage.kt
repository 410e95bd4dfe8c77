package zenvolor.diagnostic

/**
 * User-facing message for connection phases.
 *
 * @property headline Short headline
 * @property detail Secondary detail text
 * @property isError Whether this is an error message
 * @property isRetryable Whether retry is suggested
 * @property showActionButton Whether to show action button
 * @property actionLabel Label for action button
 */
data class ConnectionPhaseMessage(
    val headline: String,
    val detail: String = "",
    val isError: Boolean = false,
    val isRetryable: Boolean = false,
    val showActionButton: Boolean = false,
    val actionLabel: String = "",
)
