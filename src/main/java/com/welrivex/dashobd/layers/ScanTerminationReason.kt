/*
 * Lists why a scan stopped: normal completion, deadline, cancellation, lost transport or failed
 * restoration.
 */
package com.welrivex.dashobd.layers

enum class ScanTerminationReason {
    COMPLETED,
    SCAN_DEADLINE_EXCEEDED,
    CANCELLED,
    TRANSPORT_LOST,
    RESTORATION_FAILED,
}
