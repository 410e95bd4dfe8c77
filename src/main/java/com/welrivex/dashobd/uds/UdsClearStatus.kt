/*
 * Outcome categories a UDS clear can end in, from success to unknown.
 */
package com.welrivex.dashobd.uds

enum class UdsClearStatus {
    OK,
    ECU_NEGATIVE,
    ELM_OUTCOME,
    TIMEOUT,
    TRANSPORT_FAILURE,
    MALFORMED,
    DENIED_BY_FIREWALL,
    OUTCOME_UNKNOWN
}
