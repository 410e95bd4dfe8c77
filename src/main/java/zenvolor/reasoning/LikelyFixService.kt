/*
 * Builds a rule-based Likely Fix recommendation from a DTC occurrence and stores it, but only
 * while a captured, feature-gated ReasoningOperation is current. generateRecommendation captures a
 * fresh operation on every call. Callers can instead capture a Generation once and reuse that one
 * operation across several generate calls. generateOwned checks currency before building,
 * storeOwned checks it again inside the store, and it is checked once more afterwards, so a
 * superseded operation yields Blocked even after a write. The read paths, getStored and
 * getStoredHistory, need no operation and map each entry's isStale flag to Stale or Stored.
 */
package zenvolor.reasoning

import zenvolor.domain.ConfidenceLevel
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGatekeeper
import java.util.UUID

/**
 * Generates and manages Likely Fix recommendations.
 */
@Suppress("ClassNaming", "ForbiddenTemporalFields")
class LikelyFixService(
    private val gatekeeper: FeatureGatekeeper,
    private val database: ReasoningDatabase,
) {
    /**
     * If no operation can be captured, the result is Blocked and nothing is built or stored.
     */
    fun generateRecommendation(
        occurrence: DtcOccurrenceRecord,
        relatedTrends: List<SignalTrendSummary> = emptyList(),
    ): LikelyFixResult =
        captureGeneration()?.generate(occurrence, relatedTrends) ?: LikelyFixResult.Blocked

    /**
     * Null when ReasoningOperation.capture yields no operation for this gatekeeper and feature;
     * otherwise the operation is wrapped so that later generate calls reuse it.
     */
    internal fun captureGeneration(): Generation? =
        ReasoningOperation.capture(gatekeeper, ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS)
            ?.let(::Generation)

    /**
     * As an inner class, it writes through the enclosing service's database; it pins one operation
     * so that ReasoningAnalysisHost can match it against a recording's owner.
     */
    inner class Generation internal constructor(private val operation: ReasoningOperation) {
        val isCurrent: Boolean
            get() = operation.isCurrent()

        internal fun sharesOwner(recording: RecurringDtcTracker.Recording): Boolean =
            recording.sharesOwner(operation)

        fun generate(
            occurrence: DtcOccurrenceRecord,
            relatedTrends: List<SignalTrendSummary> = emptyList(),
        ): LikelyFixResult = generateOwned(operation, occurrence, relatedTrends)
    }

    private fun generateOwned(
        operation: ReasoningOperation,
        occurrence: DtcOccurrenceRecord,
        relatedTrends: List<SignalTrendSummary>,
    ): LikelyFixResult {
        // Exits early, so nothing is built or stored once the operation has been superseded.
        if (!operation.isCurrent()) return LikelyFixResult.Blocked

        // Thresholds on occurrenceCount: 5 or more gives HIGH, 3 or 4 gives MEDIUM, and anything
        // lower, including 0 or negative, gives LOW; for example, a count of 4 gives MEDIUM.
        val confidence =
            when {
                occurrence.occurrenceCount >= 5 -> ConfidenceLevel.HIGH
                occurrence.occurrenceCount >= 3 -> ConfidenceLevel.MEDIUM
                else -> ConfidenceLevel.LOW
            }

        // Two fixed lines, followed by one line per related trend that holds only the signal name.
        val supportingData =
            buildList {
                add("Code appeared ${occurrence.occurrenceCount} time(s)")
                add("First seen: ${occurrence.firstSeenAt}")
                relatedTrends.forEach { trend ->
                    add("${trend.signal.name}")
                }
            }

        val relatedCodes = emptyList<String>()

        // A code that was cleared and returned takes precedence over the plain count description.
        val observedPattern =
            if (occurrence.wasClearedAndReturned) {
                "Code returned after clearing"
            } else {
                "Code observed ${occurrence.occurrenceCount} time(s) across sessions"
            }

        val recommendation =
            LikelyFixRecommendation(
                dtcCode = occurrence.dtcCode,
                likelyIssue = "Possible issue indicated by ${occurrence.dtcCode}",
                confidence = confidence,
                supportingData = supportingData,
                relatedCodes = relatedCodes,
                observedPattern = observedPattern,
                recommendedNextChecks =
                    listOf(
                        "Verify code with live data",
                        "Check vehicle service manual for ${occurrence.dtcCode}",
                        "Inspect related sensors and wiring",
                    ),
                whatWouldImproveConfidence =
                    listOf(
                        "More drive sessions with this code present",
                        "Live sensor data during fault conditions",
                        "Freeze-frame comparison across occurrences",
                    ),
                generatedAt = System.currentTimeMillis(),
            )

        // Any result other than Completed, including Blocked from a failed gate or commit check,
        // makes this method return Blocked.
        database.storeOwned(
            ReasoningEntry(
                entryId = UUID.randomUUID().toString(),
                dtcCode = occurrence.dtcCode,
                vehicleProfileId = occurrence.vehicleProfileId,
                occurrenceCount = occurrence.occurrenceCount,
                wasClearedAndReturned = occurrence.wasClearedAndReturned,
                relatedTrends = relatedTrends.map { it.signal.name },
                recommendation = recommendation,
                createdAt = System.currentTimeMillis(),
            ),
            operation,
        ) as? CommercialActionResult.Completed<*> ?: return LikelyFixResult.Blocked
        // Checked again after the write: if the operation went stale meanwhile, the caller gets
        // Blocked even though the entry has been stored.
        return if (operation.isCurrent()) {
            LikelyFixResult.Generated(recommendation)
        } else {
            LikelyFixResult.Blocked
        }
    }

    /**
     * Reads through database.findAll with no gate or operation check, so it only ever returns
     * Stale or Stored.
     */
    internal fun getStoredHistory(vehicleProfileId: String): List<LikelyFixResult> =
        database.findAll(vehicleProfileId).map { entry ->
            if (entry.isStale) {
                LikelyFixResult.Stale(entry.recommendation)
            } else {
                LikelyFixResult.Stored(entry.recommendation)
            }
        }

    @Throws(InterruptedException::class)
    fun getStored(
        dtcCode: String,
        vehicleProfileId: String,
    ): LikelyFixResult {
        // findByDtc may throw InterruptedException, which propagates as the @Throws annotation
        // declares.
        val entry: ReasoningEntry? = database.findByDtc(dtcCode, vehicleProfileId)
        // A null entry maps to NotFound before isStale is read.
        return when {
            entry == null -> LikelyFixResult.NotFound
            entry.isStale -> LikelyFixResult.Stale(entry.recommendation)
            else -> LikelyFixResult.Stored(entry.recommendation)
        }
    }
}
