package com.welrivex.dashobd.layers.external

/**
 * Capability tokens this app build understands. Unknown tokens are not recognized.
 */
enum class KnownExternalCapability(
    val token: String,
) {
    MODULE_DISCOVERY("module_discovery"),

    DTC_READ("dtc_read"),

    LIVE_DATA("live_data"),

    SERVICE_FUNCTIONS("service_functions"),
    ;

    companion object {
        private val byToken = entries.associateBy { it.token }

        /**
         * Matching is exact and case-sensitive; unknown or differently cased tokens return null
         * instead of throwing.
         */
        fun recognize(token: String): KnownExternalCapability? = byToken[token]
    }
}
