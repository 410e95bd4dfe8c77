/*
 * Lists the three flow status values an ISO-TP flow-control frame can carry.
 */
package com.welrivex.dashobd.isotp

enum class FlowStatus {
    CONTINUE_TO_SEND,
    WAIT,
    OVERFLOW,
}
