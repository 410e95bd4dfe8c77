/*
 * Maps each execution mode to a SmokePolicy built from the given registry, or from the production
 * registry by default.
 */
package com.welrivex.dashobd.layers

fun DiagnosticExecutionMode.commandPolicy(
    registry: CommandPolicyRegistry = ProductionCommandPolicyRegistry.registry
): SmokePolicy = when (this) {
    // This when has no else branch, so a new mode won't compile until it is mapped here.
    DiagnosticExecutionMode.ORDINARY_HARDWARE_SMOKE -> SmokePolicy.ordinary(registry)
    DiagnosticExecutionMode.LIVE_AUTHORIZED -> SmokePolicy.live(registry)
}
