/*
 * Enumerates the outcomes a layered scan can report, from completion to timeouts, cancellation and
 * lost transport.
 */
package zenvolor.diagnostic

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes these constants by name, so renaming one changes the serialized
 * form.
 */
@Serializable
enum class LayeredScanOutcome {
    COMPLETED,
    NO_DATA,
    UNSUPPORTED,
    NETWORK_UNAVAILABLE,
    NEGATIVE_RESPONSE,
    WRONG_RESPONDER,
    UNVERIFIED_RESPONDER,
    MANUAL_SWITCH_UNVERIFIED,
    PARSE_FAILURE,
    LAYER_TIMEOUT,
    ABORTED_SCAN_DEADLINE,
    NOT_ATTEMPTED,
    CANCELLED,
    TRANSPORT_LOST,
    RESTORATION_FAILED,
    INTEGRATION_DATA_MISSING,
    UNKNOWN,
}
