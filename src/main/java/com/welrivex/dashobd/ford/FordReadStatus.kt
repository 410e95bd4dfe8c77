package com.welrivex.dashobd.ford

/**
 * How one backend read ended.
 */
enum class FordReadStatus {
    /** The module answered with real evidence. */
    OK,

    /** The module answered and positively reported zero DTCs. */
    NO_FAULTS,

    /**
     * Silence is its own status and never counts as NO_FAULTS, which needs a positive zero-DTC
     * answer.
     */
    NO_RESPONSE,
    PARSE_FAILURE,
    /** The module could not be reached over the available network route. */
    UNREACHABLE_NETWORK,
    NEGATIVE,
    WRONG_RESPONDER,
    UNVERIFIED_RESPONDER,
    MANUAL_SWITCH_UNVERIFIED,
    INTEGRATION_DATA_MISSING,
    ADAPTER_ERROR,
    TIMEOUT,
}
