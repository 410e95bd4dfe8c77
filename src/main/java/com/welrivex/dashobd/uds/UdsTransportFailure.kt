/*
 * Lists the categories a UDS transport failure can be classified into.
 */
package com.welrivex.dashobd.uds

enum class UdsTransportFailure {
    CHANNEL,
    FIREWALL_DENIED,
    UNSUPPORTED_ADDRESSING,
    UNEXPECTED_RESPONDER,
    ISOTP_SEQUENCE,
    FLOW_CONTROL_OVERFLOW,
    FLOW_CONTROL_WAIT_EXHAUSTED,
    FLOW_CONTROL_TIMEOUT,
}
