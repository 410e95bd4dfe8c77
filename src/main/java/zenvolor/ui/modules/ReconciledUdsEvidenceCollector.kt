package zenvolor.ui.modules

internal class ReconciledUdsEvidenceCollector(
    private val evidence: MutableList<Task11TileDtcEvidence>,
) : (Task11TileDtcEvidence) -> Unit {
    /**
     * Appends every record as received; duplicates are kept, and the caller owns and clears the
     * list.
     */
    override fun invoke(evidence: Task11TileDtcEvidence) {
        this.evidence.add(evidence)
    }
}
