/*
 * Carries the denied decision; its message names the operation id value and the reason.
 */
package com.welrivex.dashobd.layers

class CommandDeniedException(
    val decision: CommandDecision
) : IllegalStateException(
    "Final diagnostic command denied: ${decision.operationId.value} (${decision.reason.name})."
)
