package com.welrivex.dashobd.servicefunctions

import kotlinx.serialization.Serializable

/**
 * The verification status of a function's command coverage.
 */
@Serializable(with = CoverageStatusSerializer::class)
enum class CoverageStatus {
    /**
     * EXPERIMENTAL and PLACEHOLDER still decode as known values, but isRunnable is true only for
     * the three verified or tested entries above them.
     */
    VERIFIED_ON_VEHICLE,
    VERIFIED_FROM_OWNED_TRACE,
    OFFLINE_TESTED,
    EXPERIMENTAL,
    PLACEHOLDER,

    /** Explicitly undeclared or unrecognized; never silently treated as runnable. */
    UNSPECIFIED;

    /** True only when coverage is intended to be factual enough to run. */
    val isRunnable: Boolean
        get() = this == VERIFIED_ON_VEHICLE ||
            this == VERIFIED_FROM_OWNED_TRACE ||
            this == OFFLINE_TESTED
}
