/*
 * Failure kinds for durable recording, export and post-evidence capture, each carrying free-text
 * detail.
 */
package zenvolor.diagnostic

public sealed interface EvidenceFailure {
    public data class DurableRecordFailed(val detail: String) : EvidenceFailure
    public data class ExportFailed(val detail: String) : EvidenceFailure
    public data class PostEvidenceCaptureFailed(val detail: String) : EvidenceFailure
}
