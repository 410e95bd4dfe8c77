package zenvolor.diagnostic

/** Reason a layered evidence operation failed. */
public sealed interface EvidenceFailureReason {
    /** Recording an evidence event failed. */
    public data class EventRecordingFailed(val detail: String) : EvidenceFailureReason

    /** The post-clear snapshot failed. */
    public data class PostClearSnapshotFailed(val detail: String) : EvidenceFailureReason
}
