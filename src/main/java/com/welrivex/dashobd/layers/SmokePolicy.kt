/*
 * Pairs a smoke-test mode with a command policy registry, both fixed at construction.
 */
package com.welrivex.dashobd.layers

data class SmokePolicy(
    val mode: SmokePolicyMode,
    val registry: CommandPolicyRegistry,
) {
    companion object {
        /**
         * Both factories default to the production registry and differ only in the mode they set.
         */
        fun ordinary(
            registry: CommandPolicyRegistry = ProductionCommandPolicyRegistry.registry,
        ): SmokePolicy =
            SmokePolicy(
                mode = SmokePolicyMode.ORDINARY_HARDWARE_SMOKE,
                registry = registry,
            )

        fun live(
            registry: CommandPolicyRegistry = ProductionCommandPolicyRegistry.registry,
        ): SmokePolicy =
            SmokePolicy(
                mode = SmokePolicyMode.LIVE_AUTHORIZED,
                registry = registry,
            )
    }
}
