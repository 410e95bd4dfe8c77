/*
 * Writes one module-level session confirmation to the repeatable-unsupported repository, taking
 * adapter, transport, protocol and session details from the catalog provenance.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.vehicle.VehicleModule

import zenvolor.bt.ConnectionStateRepository
import zenvolor.db.RepeatableUnsupportedRepository
import zenvolor.report.DiagnosticPrivacy

internal suspend fun recordCatalogOutcome(
    repository: RepeatableUnsupportedRepository,
    vehicleKey: String,
    provenance: ConnectionStateRepository.CatalogProvenance,
    module: VehicleModule,
    cause: String,
    definitive: Boolean,
    reason: String,
    rawSample: String,
) {
    // runCatching absorbs any exception from the repository, so a failed write never reaches the
    // caller.
    runCatching {
        // The raw sample is first cut to 256 characters, and only that prefix is redacted. The
        // module's request address is stored as the command.
        repository.recordSessionConfirmation(
            surface = "MODULE",
            vehicleKey = vehicleKey,
            adapterProfileId = provenance.adapterProfileId,
            transportType = provenance.transportType,
            protocol = provenance.protocol,
            command = module.requestAddress,
            moduleId = module.id,
            cause = cause,
            definitive = definitive,
            reason = DiagnosticPrivacy.redact(reason),
            rawSample = DiagnosticPrivacy.redact(rawSample.take(256)),
            sessionId = provenance.sessionId,
            appVersion = "0.9.0.197",
            buildType = "release",
        )
    }
}
