/*
 * Possible results of one Generic DTC mode read, from decoded codes to transport failure.
 */
package com.welrivex.dashobd.obd

enum class GenericDtcModeOutcome {
    DECODED,

    NO_RESPONSE,

    MALFORMED,

    TRANSPORT_FAILURE,
}
