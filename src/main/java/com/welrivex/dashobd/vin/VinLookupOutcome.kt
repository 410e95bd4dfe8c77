/*
 * Models a VIN lookup as offline, decoded into a profile patch with a cache flag, or failed with a
 * typed failure.
 */
package com.welrivex.dashobd.vin

/** VIN lookup result — explicit OFFLINE / DECODED / FAILED (no ambiguous nulls). */
sealed interface VinLookupOutcome {
    data object Offline : VinLookupOutcome
    data class Decoded(val patch: VehicleProfilePatch, val fromCache: Boolean) : VinLookupOutcome
    data class Failed(
        val failure: VinLookupFailure,
        private val legacyErrorText: String? = null
    ) : VinLookupOutcome {
        constructor(rawErrorText: String) : this(VinLookupFailure.Transport, rawErrorText)

        /**
         * Uses the legacy text when present, and otherwise the failure's user message.
         */
        val rawErrorText: String get() = legacyErrorText ?: failure.userMessage
    }
}
