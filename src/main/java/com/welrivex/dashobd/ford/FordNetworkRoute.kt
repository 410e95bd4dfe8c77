package com.welrivex.dashobd.ford

/**
 * How a per-module Ford backend reaches a module: directly on the HS-CAN OBD pins, through automatic
 * routing, through a verified manual HS/MS-CAN switch, or not at all ([Unavailable]).
 */
sealed interface FordNetworkRoute {
    /** The module is reached through automatic network routing identified by [routeId]. */
    data class Automatic(val routeId: String, val verificationResponders: Set<UInt>) : FordNetworkRoute

    /** The module is only reachable through the manual HS→MS switch, verified against [verificationResponders]. */
    data class ManualSwitch(val verificationResponders: Set<UInt>) : FordNetworkRoute

    /** The network route is unavailable. [recommendedCapability] is the capability that would lift the limitation. */
    data class Unavailable(val reason: String, val recommendedCapability: String) : FordNetworkRoute

    companion object {
        /**
         * This is the same text manualSwitch puts in recommendedCapability when responders are
         * missing, so change both together.
         */
        const val MS_CAN_CAPABILITY: String = "automatic HS/MS-CAN routing or a verified manual HS/MS-CAN switch"

        /**
         * Empty responders become Unavailable instead of ManualSwitch, so every ManualSwitch made
         * here has at least one responder to verify the switch against.
         */
        fun manualSwitch(verificationResponders: Set<UInt>): FordNetworkRoute =
            if (verificationResponders.isEmpty()) Unavailable(
                reason = "integration_data_missing: no catalog verification responders for the manual MS-CAN route",
                recommendedCapability = "automatic HS/MS-CAN routing or a verified manual HS/MS-CAN switch",
            ) else ManualSwitch(verificationResponders)
    }

    /** The module is reached directly on the HS-CAN OBD pins. */
    data object HsCanObdPins : FordNetworkRoute
}
