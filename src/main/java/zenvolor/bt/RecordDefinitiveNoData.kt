/*
 * Writes one session confirmation per newly confirmed PID. Vehicle, adapter, transport, protocol
 * and session identity come from the provenance, while surface, cause, raw sample, app version and
 * build type are fixed values.
 */
package zenvolor.bt

import zenvolor.db.RepeatableUnsupportedRepository
import zenvolor.report.DiagnosticPrivacy

/**
 * Registra come NO DATA definitivo i PID appena confermati nella sessione.
 * Gli errori vengono ignorati.
 */
internal suspend fun recordDefinitiveNoData(
    newlyConfirmed: Set<String>,
    repository: RepeatableUnsupportedRepository,
    provenance: ConnectionStateRepository.CatalogProvenance
) {
    // The first exception ends the loop, so PIDs after a failing one are not recorded, and the
    // caller is never told about the failure.
    runCatching {
        // An empty set makes no repository calls.
        newlyConfirmed.forEach { parameterId ->
            repository.recordSessionConfirmation(
                surface = "PID",
                vehicleKey = provenance.vehicleKey,
                adapterProfileId = provenance.adapterProfileId,
                transportType = provenance.transportType,
                protocol = provenance.protocol,
                command = parameterId,
                moduleId = null,
                cause = "DEFINITIVE_NO_DATA",
                reason = DiagnosticPrivacy.redact("definitive NO DATA on responsive route"),
                rawSample = "",
                sessionId = provenance.sessionId,
                appVersion = "0.9.0.197",
                buildType = "release"
            )
        }
    }
}
