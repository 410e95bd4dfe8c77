/*
 * Builds and packages user-initiated diagnostic bug reports as a zip file. systemSnapshot collects
 * app, device and runtime facts plus caller-supplied connection and vehicle data into a
 * DiagnosticReportSnapshot, emptying the diagnostic sections when the user opted out and passing
 * free text through DiagnosticPrivacy.redact. export then serializes that snapshot and, only when
 * diagnostic data is included, adds event logs, correlated evidence and crash files. Last it adds
 * a summary and a manifest and hands every entry to writeZipArchiveAtomic. The two methods are
 * independent calls, but export reads the includesDiagnosticData flag and session ids that
 * systemSnapshot stored, so the snapshot decides what the archive can hold.
 */
package zenvolor.report

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.StatFs
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import android.content.pm.ApplicationInfo
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.build.BuildMetadataLoader
import zenvolor.build.displayValue
import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.toJsonObject
import zenvolor.logging.LogArchiveManifest
import zenvolor.logging.LogArtifactPayload
import zenvolor.logging.LogArtifactSource
import zenvolor.logging.writeZipArchiveAtomic
import java.io.File
import java.util.Locale
import java.util.TimeZone
import kotlin.collections.eachCount
import kotlinx.serialization.json.Json

/**
 * The loader is read once per systemSnapshot call to fill the buildDate entry; the default opens
 * an asset on every call, and tests can pass their own loader.
 */
internal class DiagnosticReportExporter(
    private val context: Context,
    private val buildMetadataLoader: BuildMetadataLoader =
        BuildMetadataLoader { context.assets.open("build-metadata.properties") }
) {
    // Pretty-printed JSON, used only for report.json and archive_manifest.json, where readability
    // matters more than size.
    private val json = Json { prettyPrint = true; encodeDefaults = true }
    // Compact single-line encoding for event records, so that each record fits on one NDJSON line;
    // explicitNulls = false drops null fields instead of writing them.
    private val eventJson = Json { encodeDefaults = true; explicitNulls = false }

    // The reportId, issueType, user description, app, device and runtime sections are always
    // filled. The seven diagnostic collections are kept only when includesDiagnosticData is true,
    // and string map values and error lines are then redacted. With the flag false, for example,
    // passed activeDtcs of ["P0300"] become an empty list. The session and operation ids are kept
    // either way.
    fun systemSnapshot(
        reportId: String,
        issueType: IssueType,
        userDescription: String,
        includesDiagnosticData: Boolean,
        connection: Map<String, String> = emptyMap(),
        adapter: Map<String, String> = emptyMap(),
        vehicle: Map<String, String> = emptyMap(),
        activeDtcs: List<String> = emptyList(),
        liveValues: Map<String, String> = emptyMap(),
        configuredPids: List<String> = emptyList(),
        recentErrors: List<String> = emptyList(),
        connectionSessionId: String? = null,
        driveSessionId: String? = null,
        operationId: String? = null
    ) = DiagnosticReportSnapshot(
        reportId = reportId,
        issueType = issueType.name,
        userDescription = DiagnosticPrivacy.redact(userDescription),
        includesDiagnosticData = includesDiagnosticData,
        connectionSessionId = connectionSessionId,
        driveSessionId = driveSessionId,
        operationId = operationId,
        app = context.packageManager.getPackageInfo(context.packageName, 0).let { packageInfo ->
            linkedMapOf(
                "versionName" to packageInfo.versionName.orEmpty(),
                "versionCode" to PackageInfoCompat.getLongVersionCode(packageInfo).toString(),
                "buildType" to if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release",
                "buildDate" to buildMetadataLoader.load().displayValue()
            )
        },
        device = linkedMapOf(
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "device" to Build.DEVICE,
            "androidRelease" to Build.VERSION.RELEASE,
            "sdkInt" to Build.VERSION.SDK_INT.toString(),
            "securityPatch" to Build.VERSION.SECURITY_PATCH,
            "supportedAbis" to Build.SUPPORTED_ABIS.joinToString(",")
        ),
        runtime = runtimeInfo(),
        connection = if (includesDiagnosticData) connection.privacySafe() else emptyMap(),
        adapter = if (includesDiagnosticData) adapter.privacySafe() else emptyMap(),
        vehicle = if (includesDiagnosticData) vehicle.privacySafe() else emptyMap(),
        activeDtcs = if (includesDiagnosticData) activeDtcs else emptyList(),
        liveValues = if (includesDiagnosticData) liveValues.privacySafe() else emptyMap(),
        configuredPids = if (includesDiagnosticData) configuredPids else emptyList(),
        recentErrors = if (includesDiagnosticData) recentErrors.map { DiagnosticPrivacy.redact(it) } else emptyList()
    )

    // Returns the zip file that was written. The archive always holds archive_manifest.json,
    // report.json, README.txt and summary.txt, plus optional NDJSON and crash entries. The file is
    // named from the first eight characters of reportId and the current epoch millis; a reportId
    // of "abcdef123456" gives "ZenvoLor-report-abcdef12-<millis>.zip".
    fun export(
        snapshot: DiagnosticReportSnapshot,
        repeatableUnsupportedNdjson: String? = null
    ): File {
        // Falls back to internal app storage when getExternalFilesDir returns null.
        val root = (context.getExternalFilesDir(null) ?: context.filesDir)
            .resolve("diagnostic_reports").apply { mkdirs() }
        val target = root.resolve("ZenvoLor-report-${snapshot.reportId.take(8)}-${System.currentTimeMillis()}.zip")
        val artifacts = mutableListOf<LogArtifactPayload>()

        artifacts.add(
            LogArtifactPayload(
                "report.json",
                json.encodeToString(DiagnosticReportSnapshot.serializer(), snapshot).toByteArray()
            )
        )
        artifacts.add(LogArtifactPayload("README.txt", PrivacyReadme.toByteArray()))
        // A null or blank value adds no entry. Otherwise the text is redacted, every trailing
        // newline is stripped and exactly one newline is put back, so "a\nb\n\n" is stored as
        // "a\nb\n".
        repeatableUnsupportedNdjson
            ?.takeIf { it.isNotBlank() }
            ?.let { DiagnosticPrivacy.redact(it) }
            ?.trimEnd('\n')
            ?.let { "$it\n".toByteArray() }
            ?.let { artifacts.add(
                LogArtifactPayload("repeatable-unsupported.ndjson", it)
            ) }
        // These stay at their empty or zero values when diagnostic data is excluded. The summary
        // then reports zero counts, "none" for the last success and last failure, and
        // loggerComplete=true.
        var correlatedEvidence = emptyList<DiagnosticEvidenceEvent>()
        var currentEventCount = 0
        var historicalEventCount = 0
        var historicalEvidenceCount = 0
        var crashCount = 0
        if (snapshot.includesDiagnosticData) {
            val dataGeneration = DiagnosticEventLog.partitionForConnectionSession(
                snapshot.connectionSessionId
            )
            val currentEvents = dataGeneration.current
                .map { eventJson.encodeToString(DiagnosticEventRecord.serializer(), it) }
            val historicalEvents = dataGeneration.historical
                .map { eventJson.encodeToString(DiagnosticEventRecord.serializer(), it) }
            currentEventCount = currentEvents.size
            historicalEventCount = historicalEvents.size
            val evidenceSnapshot = ConnectionRepositoryHolder.evidenceSnapshot()
            // With neither session id set, no evidence counts as correlated, so every evidence
            // event ends up in historicalEvidenceCount. An id that is null matches anything: with
            // connectionSessionId "c1" and no drive id, only the connection id is compared.
            correlatedEvidence = if (
                snapshot.connectionSessionId == null && snapshot.driveSessionId == null
            ) {
                emptyList()
            } else {
                evidenceSnapshot.filter {
                    val connectionMatches =
                        snapshot.connectionSessionId?.let { id -> it.connectionSessionId == id }
                            ?: true
                    val driveMatches =
                        snapshot.driveSessionId?.let { id -> it.driveSessionId == id } ?: true
                    connectionMatches && driveMatches
                }
            }
            // Anything left out by the filter counts as historical. For example, 10 evidence
            // events with 3 matching give 7.
            historicalEvidenceCount = evidenceSnapshot.size - correlatedEvidence.size
            // joinToString with a postfix ends every line, the last one included, with a newline.
            // Empty event lists add no file at all, not an empty one.
            if (currentEvents.isNotEmpty()) {
                artifacts.add(
                    LogArtifactPayload(
                        "diagnostic_events.ndjson",
                        currentEvents.joinToString("\n", postfix = "\n").toByteArray()
                    )
                )
            }
            if (historicalEvents.isNotEmpty()) {
                artifacts.add(
                    LogArtifactPayload(
                        "historical_diagnostic_events.ndjson",
                        historicalEvents.joinToString("\n", postfix = "\n").toByteArray()
                    )
                )
            }
            if (correlatedEvidence.isNotEmpty()) {
                artifacts.add(
                    LogArtifactPayload(
                        "diagnostic_evidence.ndjson",
                        "${correlatedEvidence.joinToString("\n") { it.toJsonObject().toString() }}\n"
                            .toByteArray()
                    )
                )
            }

            // count with a predicate that always returns true is used to add each crash file and
            // count it in one pass, so crashCount equals the number of files returned by
            // crashFiles().
            crashCount = DiagnosticEventLog.crashFiles().count { crash ->
                artifacts.add(LogArtifactPayload("crashes/${crash.name}", crash.readBytes()))
                true
            }
        }

        // Outcomes that never occur are missing from this map, and outcomeCount reports them as 0.
        val outcomes = correlatedEvidence.groupingBy { it.outcome }.eachCount()
        val lastSuccess = correlatedEvidence.lastOrNull {
            it.outcome == DiagnosticEvidenceOutcome.SUCCESS
        }
        // Any outcome other than SUCCESS counts as a failure here, NO_DATA included. Both lookups
        // take the last match in evidence snapshot order.
        val lastFailure = correlatedEvidence.lastOrNull {
            it.outcome != DiagnosticEvidenceOutcome.SUCCESS
        }
        // True for an empty evidence list, since none holds vacuously.
        val loggerComplete = correlatedEvidence.none {
            it.outcome == DiagnosticEvidenceOutcome.LOGGER_FAILURE
        }

        fun outcomeCount(outcome: DiagnosticEvidenceOutcome): Int = outcomes[outcome] ?: 0

        // summary.txt is plain key=value lines built from the values computed above. Its entry is
        // added after all other artifacts, so it comes last in the manifest list.
        artifacts.add(LogArtifactPayload("summary.txt", buildString {
            appendLine("ZenvoLor diagnostic report summary")
            appendLine("reportId=${snapshot.reportId}")
            appendLine("createdAtUtc=${snapshot.createdAtUtc}")
            appendLine("issueType=${snapshot.issueType}")
            appendLine("appVersion=${snapshot.app["versionName"].orEmpty()}")
            appendLine("diagnosticDataIncluded=${snapshot.includesDiagnosticData}")
            appendLine("connectionSessionId=${snapshot.connectionSessionId ?: "none"}")
            appendLine("driveSessionId=${snapshot.driveSessionId ?: "none"}")
            appendLine("operationId=${snapshot.operationId ?: "none"}")
            appendLine("activeDtcCount=${snapshot.activeDtcs.size}")
            appendLine("liveValueCount=${snapshot.liveValues.size}")
            appendLine("diagnosticEventCount=$currentEventCount")
            appendLine(
                "historicalDiagnosticEventCount=$historicalEventCount"
            )
            appendLine("diagnosticEvidenceCount=${correlatedEvidence.size}")
            appendLine(
                "historicalDiagnosticEvidenceCount=$historicalEvidenceCount"
            )
            appendLine("correlatedEvidenceCount=${correlatedEvidence.size}")
            appendLine("outcome.success=${outcomeCount(DiagnosticEvidenceOutcome.SUCCESS)}")
            appendLine("outcome.noData=${outcomeCount(DiagnosticEvidenceOutcome.NO_DATA)}")
            appendLine("outcome.rejected=${outcomeCount(DiagnosticEvidenceOutcome.REJECTED)}")
            appendLine("outcome.timeout=${outcomeCount(DiagnosticEvidenceOutcome.TIMEOUT)}")
            appendLine(
                "outcome.transportFailure=" +
                    outcomeCount(DiagnosticEvidenceOutcome.TRANSPORT_FAILURE)
            )
            appendLine(
                "outcome.routeUnavailable=" +
                    outcomeCount(DiagnosticEvidenceOutcome.ROUTE_UNAVAILABLE)
            )
            appendLine(
                "outcome.loggerFailure=" +
                    outcomeCount(DiagnosticEvidenceOutcome.LOGGER_FAILURE)
            )
            appendLine(
                "lastSuccess=${lastSuccess?.let { "${it.phase}/${it.command}" } ?: "none"}"
            )
            appendLine(
                "lastFailure=${lastFailure?.let {
                    "${it.phase}/${it.command}/${it.outcome}"
                } ?: "none"}"
            )
            appendLine(
                "connectionReason=${terminalConnectionReason(correlatedEvidence)}"
            )
            appendLine("loggerComplete=$loggerComplete")
            appendLine("crashTraceCount=$crashCount")
        }.toByteArray()))

        // The manifest describes only the artifacts collected so far; it is built before its own
        // entry exists, so it does not list itself.
        val manifest = LogArchiveManifest(
            profile = "bug_report",
            createdAtUtc = snapshot.createdAtUtc,
            artifacts = artifacts.map { it.descriptor() }
        )
        // archive_manifest.json is placed first, followed by the artifacts in the order they were
        // added.
        val zipEntries = buildList {
            add(
                LogArtifactPayload(
                    "archive_manifest.json",
                    json.encodeToString(LogArchiveManifest.serializer(), manifest).toByteArray()
                )
            )
            addAll(artifacts)
        }.map { artifact ->
            LogArtifactSource.Bytes(artifact.name, artifact.bytes)
        }
        // Entries that must be present for the written archive to be accepted.
        val requiredArtifacts = setOf("archive_manifest.json", "report.json", "README.txt", "summary.txt")
        // The predicate passed here returns true only when the names of all four required entries
        // appear among the descriptors it receives.
        writeZipArchiveAtomic(target, zipEntries) { descriptors ->
            descriptors.map { descriptor -> descriptor.name }.containsAll(requiredArtifacts)
        }
        return target
    }

    // Free storage is measured on the volume that holds internal app storage, not the external
    // directory that export may write to.
    private fun runtimeInfo(): Map<String, String> {
        val statFs = StatFs(context.filesDir.absolutePath)
        // Reports each permission as "granted" or "denied" from ContextCompat.checkSelfPermission.
        val checkPermission = { permission: String ->
            if (ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
            ) "granted" else "denied"
        }
        return linkedMapOf(
            "locale" to Locale.getDefault().toLanguageTag(),
            "timeZone" to TimeZone.getDefault().id,
            "freeStorageBytes" to statFs.availableBytes.toString(),
            "maxMemoryBytes" to Runtime.getRuntime().maxMemory().toString(),
            "bluetoothConnectPermission" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                checkPermission(Manifest.permission.BLUETOOTH_CONNECT) else "not_required",
            "bluetoothScanPermission" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                checkPermission(Manifest.permission.BLUETOOTH_SCAN) else "not_required",
            "locationPermission" to checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        )
    }

    // Keeps every key as it is and passes only the values through DiagnosticPrivacy.redact.
    private fun Map<String, String>.privacySafe(): Map<String, String> =
        mapValues { (_, value) -> DiagnosticPrivacy.redact(value) }

    companion object {
        /**
         * The raw-string text is written unchanged as README.txt in every archive, whether or not
         * diagnostic data is included.
         */
        const val PrivacyReadme = """ZenvoLor diagnostic report

This archive was created by the user from Report Issue. It may contain app and device build
information, adapter/connection state, vehicle description, diagnostic codes, live sensor
values, deterministic diagnostic-call evidence, recent ZenvoLor events, and crash stack traces.

It does not intentionally include contacts, messages, photos, call logs, microphone or camera
content, installed-app lists, IMEI, Android ID, Bluetooth MAC address, or a full VIN.
"""
    }
}
