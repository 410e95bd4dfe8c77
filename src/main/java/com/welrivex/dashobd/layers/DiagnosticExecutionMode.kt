/*
 * Lists the two modes a diagnostic run can execute in.
 */
package com.welrivex.dashobd.layers

enum class DiagnosticExecutionMode {
    ORDINARY_HARDWARE_SMOKE,
    LIVE_AUTHORIZED,
}
