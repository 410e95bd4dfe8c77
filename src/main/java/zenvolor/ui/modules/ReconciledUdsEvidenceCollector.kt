/*
 * Appends each TileDtcEvidence it receives to the caller's list, keeping arrival order and
 * duplicates.
 */
package zenvolor.ui.modules

internal class ReconciledUdsEvidenceCollector(
    private val evidence: MutableList<TileDtcEvidence>,
) : (TileDtcEvidence) -> Unit {
    override fun invoke(evidence: TileDtcEvidence) {
        this.evidence.add(evidence)
    }
}
