/*
 * Pairs a profile name with UI preferences and a list of row command strings.
 */
package zenvolor

import com.welrivex.dashobd.logging.DiagnosticReport

import zenvolor.diagnostic.ClearCodesOutcome

internal sealed interface ClearFlowStep {
    data class Preserve(val preserved: Boolean) : ClearFlowStep
    data object Clearing : ClearFlowStep
    /**
     * Only report has no default, so a plain success needs just the report, which may be null.
     */
    data class Cleared(
        val report: DiagnosticReport?,
        val evidenceWarning: String? = null,
        val pendingEvidence: ClearCodesOutcome.CompletedWithoutEvidence? = null,
        val retrying: Boolean = false,
    ) : ClearFlowStep
    data class ClearFailed(val remainingCodes: List<String>, val report: DiagnosticReport?) : ClearFlowStep
    data class Retype(val typedCode: String) : ClearFlowStep
}
