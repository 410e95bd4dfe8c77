/*
 * Records whether one operation may run, with its safety class and reason.
 */
package com.welrivex.dashobd.layers

data class CommandDecision(
    val operationId: DiagnosticProviderOperationId,
    val safetyClass: CommandSafetyClass,
    val allowed: Boolean,
    val reason: CommandDecisionReason
)
