/*
 * Models whether a configured sensor has a usable source: callers get either the shared
 * SourceAvailable object or a NoSupportedSource value carrying a reason. The implementations are
 * private, so these factories are the only way in, and noSupportedSourceReason is null only for
 * SourceAvailable.
 */
package zenvolor.ui.state

sealed interface ConfiguredSensorCapability {
    val noSupportedSourceReason: String?
        get() = null

    private data class NoSupportedSourceCapability(
        val reason: String = NO_SUPPORTED_SOURCE_REASON
    ) : ConfiguredSensorCapability {
        override val noSupportedSourceReason: String = reason
    }

    private data object SourceAvailableCapability : ConfiguredSensorCapability

    companion object {
        const val NO_SUPPORTED_SOURCE_REASON = "no_supported_source_currently_available"

        val SourceAvailable: ConfiguredSensorCapability = SourceAvailableCapability

        /**
         * Reads like a constructor but is a factory; two results with the same reason are equal
         * because the data class compares reason.
         */
        fun NoSupportedSource(reason: String = NO_SUPPORTED_SOURCE_REASON): ConfiguredSensorCapability =
            NoSupportedSourceCapability(reason)
    }
}
