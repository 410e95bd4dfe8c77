/*
 * Declares suspending request/reply calls to the vehicle bus: plain commands, or requests followed
 * by a delayed flow-control string.
 */
package com.welrivex.dashobd.bmw

interface BmwDcanChannel {
    suspend fun command(command: String, timeoutMs: Long = DEFAULT_COMMAND_TIMEOUT_MS): String
    suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        flowControlDelayMs: Long = 250,
        readTimeoutMs: Long = 1800,
    ): String

    companion object {
        const val DEFAULT_COMMAND_TIMEOUT_MS = 1000L
        /**
         * These match the literal defaults of requestWithFlowControl.
         */
        const val FLOW_CONTROL_DELAY_MS = 250L
        const val READ_DTC_TIMEOUT_MS = 1800L
        const val CLEAR_TIMEOUT_MS = 2200L
    }
}
