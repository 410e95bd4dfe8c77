/*
 * Lists the three statuses a flow control frame can report.
 */
package com.welrivex.dashobd.uds

enum class UdsFlowControlStatus {
    CONTINUE_TO_SEND,
    WAIT,
    OVERFLOW,
}
