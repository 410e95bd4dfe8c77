package zenvolor.diagnostic

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal

/**
 * Original vs reassigned signal mapping
 */
data class ReassignmentRecord(
    val originalSignal: NormalizedSignal,
    val replacementSignal: NormalizedSignal,
    val reason: String,
    val confidence: ConfidenceLevel,
    val isUserReviewable: Boolean = true
)
