/*
 * Prepares evidence events for storage by sanitizing and truncating both messages, redacting the
 * stable id hash and normalizing the operation id; layered scans get their own storageSafe form.
 */
@file:JvmName("DiagnosticEvidenceRecorderKt")

package zenvolor.diagnostic

internal fun storageSafeEvent(event: DiagnosticEvidenceEvent): DiagnosticEvidenceEvent = event.copy(
    operationId = event.operationId?.let(::evidenceSafeOperationId),
    stableIdHash = DiagnosticEvidenceEvent.redactStableId(event.stableIdHash),
    userMessage = DiagnosticEvidenceEvent.truncate(event.userMessage?.let(EvidencePrivacy::sanitize)),
    technicalMessage = DiagnosticEvidenceEvent.truncate(event.technicalMessage?.let(EvidencePrivacy::sanitize)),
    layeredScan = event.layeredScan?.storageSafe(),
)

/**
 * Trims after sanitizing, then caps the result at 128 characters.
 */
fun evidenceSafeOperationId(value: String): String = EvidencePrivacy.sanitize(value).trim().take(128)
