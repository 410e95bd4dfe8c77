/*
 * States a dispatch ledger can report: open, fenced, cancelled or closed.
 */
package com.welrivex.dashobd.layers

enum class DispatchLedgerState {
    OPEN,
    FENCED,
    CANCELLED,
    CLOSED
}
