/*
 * Result of checking a terminal payload: either the accepted payload or the reason the combination
 * was rejected.
 */
package com.welrivex.dashobd.layers

internal sealed interface TerminalValidation {
    class Valid(val payload: ModuleTerminalPayload) : TerminalValidation

    class Invalid(val reason: InvalidTerminalCombinationReason) : TerminalValidation
}
