/*
 * Starts drive log sessions behind a commercial feature gate and salvages sessions that an
 * interrupted process left in the temporary directory. start admits a recording lifetime from the
 * gatekeeper, creates the log directories and a unique session directory, and hands that lifetime
 * to a DriveLogSession. recoverInterruptedSessions walks the leftover session directories oldest
 * first. Each directory with a readable state file is packed, together with a new manifest and
 * summary, into a zip in driveLogsDir and then deleted. A directory without a state file is
 * reported as quarantined, and any exception turns into a FAILED result.
 */
package zenvolor.drive

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.EffectiveAccess
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.entitlement.requiredTier
import zenvolor.logging.LogArtifactSource
import zenvolor.logging.writeZipArchiveAtomic
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlin.io.deleteRecursively

class DriveLogRecorder(
    private val driveLogsDir: File,
    private val tempSessionsDir: File = File(driveLogsDir, ".sessions"),
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val storagePolicy: DriveLogStoragePolicy = DriveLogStoragePolicy(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val gatekeeper: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE)
) {
    // Non-null only when the gatekeeper also implements CommercialAccessSource, so callers can
    // observe changes in access.
    internal val commercialUpdates: StateFlow<EffectiveAccess>? get() = (gatekeeper as? CommercialAccessSource)?.access

    fun start(
        config: DriveLogStartConfig
    ): CommercialActionResult<DriveLogSession> {
        // A null admission means the feature is not allowed, and the result is Blocked with the
        // feature's required tier before anything is created on disk.
        val lifetime = RecordingCommercialLifetime.admit(gatekeeper)
            ?: return CommercialActionResult.Blocked(
                FeatureGateResult.Blocked(
                    RecordingCommercialLifetime.feature.requiredTier,
                    RecordingCommercialLifetime.feature
                )
            )
        // The return values of mkdirs are ignored, so a directory that cannot be created only
        // shows up when a file is later written into it.
        driveLogsDir.mkdirs()
        tempSessionsDir.mkdirs()
        val startedAtMs = nowMs()
        // The start time plus a random UUID keeps directory names unique even when two sessions
        // start in the same millisecond.
        val sessionDir = File(
            tempSessionsDir,
            "drive-log-$startedAtMs-${UUID.randomUUID()}"
        ).apply { mkdirs() }

        // The session receives the admitted lifetime as its commercial owner.
        return CommercialActionResult.Completed(DriveLogSession(
            sessionDir = sessionDir,
            driveLogsDir = driveLogsDir,
            zoneId = zoneId,
            startedAtMs = startedAtMs,
            config = config,
            storagePolicy = storagePolicy,
            commercialOwner = lifetime
        ))
    }
    fun recoverInterruptedSessions(): List<DriveLogRecoveryResult> {
        // A missing temporary directory means there is nothing to recover.
        if (!tempSessionsDir.isDirectory) return emptyList()
        // listFiles returns null on an I/O error, which orEmpty turns into no results; sorting by
        // lastModified processes the oldest sessions first.
        return tempSessionsDir.listFiles { file -> file.isDirectory }
            .orEmpty()
            .sortedBy { it.lastModified() }
            .map(::recoverOne)
    }

    private fun recoverOne(sessionDir: File): DriveLogRecoveryResult {
        fun failed(message: String) = DriveLogRecoveryResult(
            sessionDir = sessionDir,
            status = DriveLogRecoveryStatus.FAILED,
            archive = null,
            reason = message
        )
        val stateFile = File(sessionDir, SessionStateFileName)
        // The directory is left untouched and is not deleted, so later recovery passes report it
        // again.
        if (!stateFile.isFile) {
            return DriveLogRecoveryResult(
                sessionDir = sessionDir,
                status = DriveLogRecoveryStatus.QUARANTINED,
                archive = null,
                reason = "no_session_state_file"
            )
        }
        // Exceptions from reading or decoding the state or from writing the zip become FAILED, and
        // the session directory stays in place for a later attempt.
        return runCatching {
            val state = DriveLogJson.decodeFromString<DriveLogRecoveryState>(stateFile.readText())
            val recoveredAtMs = nowMs()
            // Both scan statuses depend only on the fast logging flag stored in the saved config.
            val summary = buildString {
                appendLine("ZenvoLor recovered interrupted drive log")
                appendLine("complete=false")
                appendLine(
                    "loggingMode=${if (state.config.fastLoggingEnabled) "fast" else "normal"}"
                )
                appendLine("startedAtUtc=${Instant.ofEpochMilli(state.startedAtMs)}")
                appendLine("recoveredAtUtc=${Instant.ofEpochMilli(recoveredAtMs)}")
                appendLine("reason=app_process_interrupted_before_normal_save")
                appendLine(
                    "preScanStatus=${
                        if (state.config.fastLoggingEnabled) {
                            DriveLogFastLoggingSkippedStatus
                        } else {
                            "not_run"
                        }
                    }"
                )
                appendLine(
                    "postScanStatus=${
                        if (state.config.fastLoggingEnabled) {
                            DriveLogFastLoggingSkippedStatus
                        } else {
                            "not_run"
                        }
                    }"
                )
            }.toByteArray(Charsets.UTF_8)
            // The manifest and summary are left out because both are regenerated, while the state
            // file itself is packed along with the session's other files in name order.
            val fileSources = sessionDir.listFiles { file -> file.isFile }
                .orEmpty()
                .filterNot {
                    it.name == DriveLogZipEntries.first() ||
                        it.name == "summary.txt"
                }
                .sortedBy { it.name }
                .map { file ->
                    LogArtifactSource.FileSource(file.name, file)
                }
            val sources = fileSources + LogArtifactSource.Bytes("summary.txt", summary)
            // files lists the manifest name first, then every source in archive order; vinLast8
            // takes the raw VIN's last eight characters without the normalising that vinFileToken
            // does.
            val manifest = DriveLogRecoveredManifest(
                startedAtMs = state.startedAtMs,
                recoveredAtMs = recoveredAtMs,
                loggingMode = if (state.config.fastLoggingEnabled) "fast" else "normal",
                vinLast8 = state.config.vehicle.vin?.takeLast(8),
                files = listOf(DriveLogZipEntries.first()) + sources.map { it.name },
                artifacts = sources.map { it.descriptor() }
            )
            // The manifest is encoded only after the sources are known and is placed as the first
            // zip entry.
            val allSources = listOf(
                LogArtifactSource.Bytes(
                    DriveLogZipEntries.first(),
                    DriveLogJson.encodeToString(manifest).toByteArray(Charsets.UTF_8)
                )
            ) + sources
            driveLogsDir.mkdirs()
            // The name uses the session's start time in the configured zone, not the recovery
            // time.
            val archive = File(
                driveLogsDir,
                "zenvolor-drive-recovered-${formatTimestamp(state.startedAtMs, zoneId)}-" +
                    "${vinFileToken(state.config.vehicle.vin)}.zip"
            )
            writeZipArchiveAtomic(archive, allSources)
            // Deletion runs only after the archive write returns, so session files are not removed
            // before their data is archived.
            sessionDir.deleteRecursively()
            DriveLogRecoveryResult(
                sessionDir = sessionDir,
                status = DriveLogRecoveryStatus.RECOVERED,
                archive = archive,
                reason = null
            )
        }.getOrElse { error ->
            failed(error.message ?: error::class.simpleName ?: "recovery_failed")
        }
    }
}
