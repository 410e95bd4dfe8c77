/*
 * Pairs a signal and confidence level with user-facing text explaining why a reading may be
 * unreliable. The companion builds the fixed LOW and MEDIUM texts and decides which confidence
 * levels call for a warning at all.
 */
package zenvolor.override

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal

data class OverrideWarning(
    val signal: NormalizedSignal,
    val confidence: ConfidenceLevel,
    val message: String
) {
    companion object {
        fun forLowConfidence(signal: NormalizedSignal): OverrideWarning = OverrideWarning(
            signal = signal,
            confidence = ConfidenceLevel.LOW,
            message = "This sensor source has not been verified for this gauge.\n" +
                     "The reading may be inaccurate or misleading."
        )

        fun forMediumConfidence(signal: NormalizedSignal): OverrideWarning = OverrideWarning(
            signal = signal,
            confidence = ConfidenceLevel.MEDIUM,
            message = "This sensor source has not been fully verified for this gauge.\n" +
                     "The reading may differ from expected values."
        )

        /**
         * True only for LOW and MEDIUM; any other level, including HIGH, returns false and so gets
         * no warning.
         */
        fun requiresWarning(confidence: ConfidenceLevel): Boolean {
            return confidence == ConfidenceLevel.LOW || confidence == ConfidenceLevel.MEDIUM
        }
    }
}
