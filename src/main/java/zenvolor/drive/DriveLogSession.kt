/*
 * Records one drive-logging session into a working directory of NDJSON, CSV and JSON files, then
 * packs those files into a single zip archive. The constructor creates the empty files and a
 * recovery-state file. The synchronized record methods append lines and update in-memory counters,
 * gap and drop tracking, per-sensor observations and per-source exchange health, each after first
 * checking admission through commercialOwner. finish closes admission and writes metadata,
 * coverage, health, integrity, summary and manifest from that state. It then writes the archive
 * and deletes the working directory; discard closes admission and deletes the directory without
 * archiving.
 */
package zenvolor.drive

import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.evidenceSafeOperationId
import zenvolor.logging.LogArtifactSource
import zenvolor.logging.writeZipArchiveAtomic
import zenvolor.ui.state.ConfiguredSensorCapability
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.ZoneId

/**
 * startedAtMs is mutable so markRecordingStarted can move the start time that metadata, summary
 * duration and the archive name use; storagePolicy supplies the raw-stream byte budget.
 */
class DriveLogSession internal constructor(
    private val sessionDir: File,
    private val driveLogsDir: File,
    private val zoneId: ZoneId,
    private var startedAtMs: Long,
    private val config: DriveLogStartConfig,
    private val storagePolicy: DriveLogStoragePolicy = DriveLogStoragePolicy(),
    private val commercialOwner: RecordingCommercialLifetime,
) {
    /**
     * Collects truncation facts from two paths, raw lines over budget and normalized sample drops;
     * whichever path records a reason first keeps it.
     */
    private val dropState = StreamDropState()
    private val moduleScans = mutableListOf<DriveLogModuleScanSnapshot>()
    /**
     * Running total of UTF-8 bytes, plus one newline each, written to raw_live and raw_scans
     * combined; this is what the budget check compares against.
     */
    private var rawStreamBytes = 0L
    /**
     * Insertion-ordered set, so repeated event strings are kept once; the events file is rewritten
     * whole from it.
     */
    private val diagnosticEvents = linkedSetOf<String>()
    /**
     * A key exists only after some sample carried a value for that command, so membership means
     * the sensor was observed.
     */
    private val sensorObservations = linkedMapOf<String, SensorObservation>()
    /**
     * Latest not-observed reason per command; a value arriving for the command removes its entry.
     */
    private val unavailableSensorReasons = linkedMapOf<String, String>()
    /**
     * callIds already written; a later evidence record with the same callId is not written again.
     */
    private val evidenceCallIds = linkedSetOf<String>()
    private val exchangeHealth = linkedMapOf<String, MutableExchangeHealth>()
    /**
     * command|reason pairs already appended, so each pair reaches unavailable_pids.ndjson once
     * while the reason map still updates.
     */
    private val recordedUnavailablePidKeys = linkedSetOf<String>()
    /**
     * Set by the first sample that has values and never reset; it gates every coverage figure in
     * the summary.
     */
    private var stablePollingReached: Boolean = false
    private var frameCount = 0L
    private var emptyFrameCount = 0L
    private var sampledValueCount = 0L
    private var firstFrameAtMs: Long? = null
    private var lastFrameAtMs: Long? = null
    private var maxFrameGapMs = 0L
    /**
     * Gap tracking: a gap opens at the first drop after the last sample and closes at the next
     * sample. Last sample 1000, drop at 1500, next sample 4000 gives a 3000 ms gap.
     */
    private var lastNormalizedSampleAtMs: Long? = null
    private var normalizedGapStartAtMs: Long? = null
    private var droppedNormalizedSampleCount = 0L
    private var firstNormalizedDropAtMs: Long? = null
    private var lastNormalizedDropAtMs: Long? = null
    private var maxUnexpectedNormalizedGapMs = 0L
    /**
     * Source of sequence numbers for evidence records that arrive without a positive sequence.
     */
    private var evidenceSequence = 0L

    /**
     * Cached result so a second finish returns the same archive instead of rebuilding it.
     */
    private var completedArchive: DriveLogSaveResult? = null
    /**
     * phase/outcome of the latest connection_reason evidence record, reported as the terminating
     * reason.
     */
    @Volatile private var lastConnectionReason: String? = null

    /**
     * Every public record method checks this first and does nothing once it returns false.
     */
    internal fun acceptsNewData(): Boolean = commercialOwner.acceptsNewData()

    /**
     * writeText overwrites, so each working file starts empty even if the directory already held
     * one; only the CSV starts with its header row.
     */
    init {
        file("samples.csv").writeText("timestampMs,command,name,value,unit,source\n")
        file("samples.ndjson").writeText("")
        file("raw_live.ndjson").writeText("")
        file("raw_scans.ndjson").writeText("")
        file("unavailable_pids.ndjson").writeText("")
        file("sensor_coverage.ndjson").writeText("")
        file("diagnostic_evidence.ndjson").writeText("")
        file("diagnostic_events.ndjson").writeText("")
        file("event_markers.ndjson").writeText("")
        file("module_scans.json").writeText(
            DriveLogJson.encodeToString(DriveLogModuleScansFile.serializer(), DriveLogModuleScansFile(emptyList()))
        )
        // The recovery state captures startedAtMs as of construction; a later markRecordingStarted
        // does not rewrite it.
        file(SessionStateFileName).writeText(
            DriveLogJson.encodeToString(
                DriveLogRecoveryState.serializer(),
                DriveLogRecoveryState(
                    startedAtMs = startedAtMs,
                    config = config,
                ),
            )
        )
        // Sensors with a null reason or the no-supported-source reason are skipped; the rest are
        // logged as unavailable at the start time, subject to recordUnavailablePid's own admission
        // check.
        config.exposedSensors.forEach { sensor ->
            sensor.unavailableReason
                ?.takeIf { it != ConfiguredSensorCapability.NO_SUPPORTED_SOURCE_REASON }
                ?.let {
                    recordUnavailablePid(DriveLogUnavailablePid(startedAtMs, sensor.command, it))
                }
        }
    }
    internal fun closeSampleAdmission() {
        commercialOwner.closeAdmission()
    }

    @Synchronized
    fun markRecordingStarted(timestampMs: Long = System.currentTimeMillis()): Boolean {
        if (!acceptsNewData()) return false
        startedAtMs = timestampMs
        return true
    }

    @Synchronized
    fun recordSample(sample: DriveLogSample): Boolean {
        if (!acceptsNewData()) return false
        normalizedGapStartAtMs?.let { gapStart ->
            maxUnexpectedNormalizedGapMs = maxOf(maxUnexpectedNormalizedGapMs, (sample.timestampMs - gapStart).coerceAtLeast(0))
            normalizedGapStartAtMs = null
        }
        lastNormalizedSampleAtMs = sample.timestampMs
        frameCount += 1
        // Empty frames still count as frames and move lastFrameAtMs, but do not set
        // stablePollingReached.
        if (sample.values.isEmpty()) emptyFrameCount += 1
        sampledValueCount += sample.values.size
        if (sample.values.isNotEmpty()) stablePollingReached = true
        firstFrameAtMs = firstFrameAtMs ?: sample.timestampMs
        // Not clamped: out-of-order timestamps give a negative difference that maxOf discards
        // because the maximum starts at 0, e.g. 5000 then 4800 gives -200.
        lastFrameAtMs?.let { last -> maxFrameGapMs = maxOf(maxFrameGapMs, sample.timestampMs - last) }
        lastFrameAtMs = sample.timestampMs
        appendLine("samples.ndjson", DriveLogLineJson.encodeToString(DriveLogSample.serializer(), sample))
        sample.values.forEach { value ->
            sensorObservations.getOrPut(value.command) {
                SensorObservation(sample.timestampMs)
            }.record(sample.timestampMs)
            // A real value overrides any earlier unavailable reason, so coverage reports the
            // sensor as observed.
            unavailableSensorReasons.remove(value.command)
            // Each field goes through csvEscape; a null unit becomes an empty field.
            appendLine(
                "samples.csv",
                listOf(
                    sample.timestampMs.toString(),
                    value.command,
                    value.name,
                    value.value.toString(),
                    value.unit.orEmpty(),
                    value.source,
                ).joinToString(",") { it.csvEscape() }
            )
        }
        return true
    }

    @Synchronized
    fun recordRawLive(exchange: DriveLogRawExchange) {
        if (!acceptsNewData()) return
        updateExchangeHealth(exchange)
        appendRawWithinBudget("raw_live.ndjson", exchange)
        recordExchangeEvidence(exchange, "POLL")
    }

    @Synchronized
    fun recordNormalizedDrop(timestampMs: Long, count: Long) {
        if (!acceptsNewData()) return
        if (count <= 0) return
        droppedNormalizedSampleCount += count
        firstNormalizedDropAtMs = firstNormalizedDropAtMs ?: timestampMs
        lastNormalizedDropAtMs = timestampMs
        // With no sample yet, the gap starts at the drop time itself.
        if (normalizedGapStartAtMs == null) normalizedGapStartAtMs = lastNormalizedSampleAtMs ?: timestampMs
        dropState.truncated = true
        dropState.firstDroppedAtMs = dropState.firstDroppedAtMs ?: timestampMs
        dropState.droppedRecordCount += count
        dropState.reason = dropState.reason ?: "normalized_sample_buffer_full"
    }

    @Synchronized
    fun recordRawScan(exchange: DriveLogRawExchange) {
        if (!acceptsNewData()) return
        updateExchangeHealth(exchange)
        appendRawWithinBudget("raw_scans.ndjson", exchange)
        recordExchangeEvidence(exchange, "BOUNDARY_SCAN")
    }

    // Raw lines past the storage budget are counted as dropped instead of written.
    private fun appendRawWithinBudget(name: String, exchange: DriveLogRawExchange) {
        val line = DriveLogLineJson.encodeToString(DriveLogRawExchange.serializer(), exchange)
        val lineBytes = line.toByteArray(Charsets.UTF_8).size + 1L
        if (rawStreamBytes + lineBytes > storagePolicy.maxUncompressedBytes) {
            dropState.truncated = true
            dropState.firstDroppedAtMs = dropState.firstDroppedAtMs ?: exchange.timestampMs
            dropState.droppedRecordCount += 1
            dropState.droppedByteCount += lineBytes
            dropState.reason = dropState.reason ?: "raw_stream_budget_exceeded"
            return
        }
        rawStreamBytes += lineBytes
        appendLine(name, line)
    }


    @Synchronized
    fun recordEvidence(record: DriveLogEvidenceRecord) {
        if (!acceptsNewData()) return
        appendAdmittedEvidence(record)
    }

    /**
     * Performs no admission check itself; callers check first. A connection reason is captured
     * before the callId check, so a duplicate still updates lastConnectionReason; records with a
     * null callId are never deduplicated.
     */
    private fun appendAdmittedEvidence(record: DriveLogEvidenceRecord) {
        if (record.recordType == "connection_reason") lastConnectionReason = "${record.phase}/${record.outcome}"
        if (record.callId != null && !evidenceCallIds.add(record.callId)) return
        appendLine(
            "diagnostic_evidence.ndjson",
            DriveLogLineJson.encodeToString(DriveLogEvidenceRecord.serializer(), record.copy(
                sequence = if (record.sequence > 0L) record.sequence else ++evidenceSequence,
                sessionId = record.sessionId ?: sessionDir.name,
                operationId = record.operationId?.let(::evidenceSafeOperationId),
                layeredScan = record.layeredScan?.storageSafe(),
            ))
        )
    }

    @Synchronized
    fun recordUnavailablePid(pid: DriveLogUnavailablePid) {
        if (!acceptsNewData()) return
        unavailableSensorReasons[pid.command] = pid.reason
        if (!recordedUnavailablePidKeys.add("${pid.command}|${pid.reason}")) return
        appendLine("unavailable_pids.ndjson", DriveLogLineJson.encodeToString(DriveLogUnavailablePid.serializer(), pid))
    }

    @Synchronized
    fun updateUnavailableSensors(commands: Set<String>, reason: String = "reported_no_data") {
        if (!acceptsNewData()) return
        val available = config.exposedSensors.map { it.command }.toSet()
        for (command in commands.filter { it in available && !sensorObservations.containsKey(it) }) {
            unavailableSensorReasons[command] = reason
        }
    }

    @Synchronized
    fun recordModuleScan(snapshot: DriveLogModuleScanSnapshot) {
        if (!acceptsNewData()) return
        moduleScans += snapshot
        file("module_scans.json").writeText(
            DriveLogJson.encodeToString(DriveLogModuleScansFile.serializer(), DriveLogModuleScansFile(moduleScans))
        )
    }

    @Synchronized
    fun recordDiagnosticEvents(events: List<String>) {
        if (!acceptsNewData()) return
        diagnosticEvents += events.filterNot { it.isBlank() }
        file("diagnostic_events.ndjson").writeText(diagnosticEvents.joinToString("\n", postfix = if (diagnosticEvents.isEmpty()) "" else "\n"))
    }

    @Synchronized
    fun recordBookmark(label: String = "User marked event", timestampMs: Long = System.currentTimeMillis()): Boolean {
        if (!acceptsNewData()) return false
        // Labels are cut to 160 characters.
        appendLine("event_markers.ndjson", DriveLogLineJson.encodeToString(DriveLogEventMarker.serializer(), DriveLogEventMarker(timestampMs = timestampMs, label = label.take(160))))
        return true
    }


    @Synchronized
    fun discard() {
        closeSampleAdmission()
        sessionDir.deleteRecursively()
    }

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun finish(info: DriveLogFinishInfo): DriveLogSaveResult {
        completedArchive?.let { return it }
        closeSampleAdmission()
        // The normalized vehicle feeds the metadata, vinLast8 and the archive file name.
        val vehicle = config.vehicle.normalized()
        val metadata = DriveLogMetadataFile(
            schemaVersion = 4,
            startedAtMs = startedAtMs,
            endedAtMs = info.endedAtMs,
            vehicle = vehicle,
            vehicleSnapshot = config.logSnapshot,
            appInfo = config.appInfo,
            phoneInfo = config.phoneInfo,
            adapterInfo = config.adapterInfo,
            connectionInfo = config.connectionInfo,
            exposedSensors = config.exposedSensors,
            supportedPids = config.advertisedPids,
            sensorCatalogVersion = config.sensorCatalogVersion,
            visiblePids = config.visiblePids,
            extraPids = config.extraPids,
            advertisedPids = config.advertisedPids,
            endedReason = info.endedReason,
            loggingMode = if (config.fastLoggingEnabled) "fast" else "normal",
            postScanStatus = info.postScanStatus,
        )
        file("metadata.json").writeText(DriveLogJson.encodeToString(DriveLogMetadataFile.serializer(), metadata))
        // module_scans.json and diagnostic_events.ndjson are rewritten here so their final content
        // is on disk before archiving.
        file("module_scans.json").writeText(
            DriveLogJson.encodeToString(DriveLogModuleScansFile.serializer(), DriveLogModuleScansFile(moduleScans))
        )
        writeSensorCoverage(info.endedAtMs)
        file("connection_health.json").writeText(
            DriveLogJson.encodeToString(
                DriveLogConnectionHealthFile.serializer(),
                DriveLogConnectionHealthFile(
                    schemaVersion = 1,
                    terminatingReason = lastConnectionReason ?: "not attempted",
                    sources = exchangeHealth.mapValues { it.value.snapshot() },
                ),
            )
        )
        file("logger_integrity.json").writeText(
            DriveLogJson.encodeToString(
                DriveLogLoggerIntegrityFile.serializer(),
                DriveLogLoggerIntegrityFile(
                    schemaVersion = 1,
                    loggingMode = if (config.fastLoggingEnabled) "fast" else "normal",
                    frameCount = frameCount,
                    emptyFrameCount = emptyFrameCount,
                    sampledValueCount = sampledValueCount,
                    stablePollingReached = stablePollingReached,
                    firstFrameAtMs = firstFrameAtMs,
                    lastFrameAtMs = lastFrameAtMs,
                    maxFrameGapMs = maxFrameGapMs,
                    exposedSensorCount = config.exposedSensors.size,
                    applicableSensorCount = applicableSensorCount(),
                    configuredVisibleSensorCount = configuredVisibleSensorCount(),
                    observedSensorCount = sensorObservations.size,
                    preScanStatus = moduleScans.lastOrNull { it.phase == DriveLogScanPhase.PRE }?.status,
                    postScanStatus = info.postScanStatus,
                    quality = logQuality(info.postScanStatus),
                    dtcStatus = dtcStatus(),
                    dtcEvidenceSource = dtcEvidenceSource(),
                    archiveCompleted = !dropState.truncated,
                    truncated = dropState.truncated,
                    truncationReason = dropState.reason,
                    firstDroppedAtMs = dropState.firstDroppedAtMs,
                    droppedRecordCount = dropState.droppedRecordCount,
                    droppedByteCount = dropState.droppedByteCount,
                    droppedNormalizedSampleCount = droppedNormalizedSampleCount,
                    firstNormalizedDropAtMs = firstNormalizedDropAtMs,
                    lastNormalizedDropAtMs = lastNormalizedDropAtMs,
                    maxUnexpectedNormalizedGapMs = maxUnexpectedNormalizedGapMs,
                ),
            )
        )
        file("diagnostic_events.ndjson").writeText(diagnosticEvents.joinToString("\n", postfix = if (diagnosticEvents.isEmpty()) "" else "\n"))
        // buildSummary reads event_markers.ndjson from disk, so it must run before the directory
        // is deleted.
        file("summary.txt").writeText(buildSummary(info))

        // Every archive entry except the manifest, in DriveLogZipEntries order; descriptor() runs
        // only after all of those files are written.
        val sourceFiles = DriveLogZipEntries.filterNot { it == "manifest.json" }.map {
            LogArtifactSource.FileSource(it, file(it))
        }
        val manifest = DriveLogManifestFile(
            schemaVersion = 6,
            complete = !dropState.truncated,
            startedAtMs = startedAtMs,
            endedAtMs = info.endedAtMs,
            endedReason = info.endedReason,
            loggingMode = if (config.fastLoggingEnabled) "fast" else "normal",
            postScanStatus = info.postScanStatus,
            vinLast8 = vehicle.vin?.takeIf { it.isNotBlank() }?.takeLast(8),
            files = DriveLogZipEntries,
            artifacts = sourceFiles.map { it.descriptor() },
        )
        file("manifest.json").writeText(DriveLogJson.encodeToString(DriveLogManifestFile.serializer(), manifest))
        // The manifest goes first in the archive, followed by the files it describes.
        val archiveSources = listOf(LogArtifactSource.FileSource("manifest.json", file("manifest.json"))) + sourceFiles

        driveLogsDir.mkdirs()
        // Name built from startedAtMs formatted in zoneId plus vinFileToken of the VIN.
        val out = File(driveLogsDir, "zenvolor-drive-${formatTimestamp(startedAtMs, zoneId)}-${vinFileToken(vehicle.vin)}.zip")
        writeZipArchiveAtomic(out, archiveSources)
        sessionDir.deleteRecursively()
        return DriveLogSaveResult(out, DriveLogZipEntries).also { completedArchive = it }
    }

    @Throws(IOException::class)
    private fun writeSensorCoverage(endedAtMs: Long) {
        val advertised = config.advertisedPids.toSet()
        val visible = config.visiblePids.toSet()
        val definitions = config.exposedSensors.takeIf { it.isNotEmpty() } ?: (config.visiblePids + config.extraPids).distinct().map {
            DriveLogSensorDefinition(it, it, visibleOnDashboard = it in visible)
        }
        file("sensor_coverage.ndjson").bufferedWriter().use { writer ->
            definitions.distinctBy { it.command }.forEach { definition ->
                val observation = sensorObservations[definition.command]
                // null means the vehicle advertised nothing, so advertisement is unknown rather
                // than false.
                val advertisedByVehicle = if (advertised.isEmpty()) null else definition.command in advertised
                val reason = if (observation != null) null else definition.unavailableReason
                    ?: unavailableSensorReasons[definition.command]
                    ?: if (advertisedByVehicle == false) "not_advertised_by_vehicle" else "no_value_observed"
                val row = DriveLogSensorCoverage(
                    command = definition.command,
                    name = definition.name,
                    unit = definition.unit,
                    visibleOnDashboard = definition.visibleOnDashboard || definition.command in visible,
                    advertisedByVehicle = advertisedByVehicle,
                    status = if (observation != null) "observed" else "not_observed",
                    sampleCount = observation?.sampleCount ?: 0,
                    firstObservedAtMs = observation?.firstObservedAtMs,
                    lastObservedAtMs = observation?.lastObservedAtMs,
                    evaluatedAtMs = endedAtMs,
                    reason = reason,
                )
                writer.appendLine(DriveLogLineJson.encodeToString(DriveLogSensorCoverage.serializer(), row))
            }
        }
    }

    private fun updateExchangeHealth(exchange: DriveLogRawExchange) {
        exchangeHealth.getOrPut(exchange.source) {
            MutableExchangeHealth()
        }.record(exchange)
    }

    /**
     * Goes through appendAdmittedEvidence, so sequence numbering and session id defaults apply.
     * responseBytes is the UTF-8 length of the response, or null without one.
     */
    private fun recordExchangeEvidence(exchange: DriveLogRawExchange, phase: String) {
        appendAdmittedEvidence(DriveLogEvidenceRecord(
            recordType = "obd_exchange",
            timestampMs = exchange.timestampMs,
            source = exchange.source,
            command = exchange.request,
            phase = phase,
            // Malformed replies are reported as empty responses in the evidence log.
            outcome = exchange.classifiedExchange().operationOutcome.let {
                if (it == DiagnosticEvidenceOutcome.MALFORMED_RESPONSE) "EMPTY_RESPONSE" else it.name
            },
            responseBytes = exchange.response?.toByteArray()?.size,
            technicalMessage = exchange.error,
        ))
    }

    /**
     * Without an advertised list all exposed sensors count. Otherwise count those advertised or
     * observed anyway: 10 exposed, 6 advertised, 1 unadvertised but observed gives 7.
     */
    private fun applicableSensorCount(): Int {
        val advertised = config.advertisedPids.toSet()
        if (advertised.isEmpty()) return config.exposedSensors.size
        return config.exposedSensors.count { it.command in advertised || sensorObservations.containsKey(it.command) }
    }

    /**
     * If no sensor is flagged visible, every exposed sensor counts as visible.
     */
    private fun configuredVisibleSensorCount(): Int =
        config.exposedSensors.count { it.visibleOnDashboard }.takeIf { it > 0 } ?: config.exposedSensors.size

    /**
     * Mirrors the visible-count fallback: with no flagged sensors every observed command counts.
     */
    private fun configuredVisibleObservedCount(): Int {
        val visible = config.exposedSensors.filter { it.visibleOnDashboard }.map { it.command }.toSet()
        return if (visible.isEmpty()) sensorObservations.size else sensorObservations.keys.count { it in visible }
    }

    /**
     * Observations may include commands outside the exposed sensors, so coverage can exceed 1.
     * Expected 10 and observed 8 gives 0.8: GOOD only with zero failures, a max gap of at most
     * 5000 ms, a complete post scan and no truncation. The same coverage with 3 failures gives
     * PARTIAL; zero frames is always POOR.
     */
    private fun logQuality(postScanStatus: String): String {
        val expected = applicableSensorCount()
        val coverage = if (expected == 0) 1.0 else sensorObservations.size.toDouble() / expected
        val failures = exchangeHealth.values.sumOf { it.failureCount }
        return when {
            frameCount <= 0L -> "POOR"
            coverage >= 0.8 && failures == 0L && maxFrameGapMs <= 5_000L && postScanStatus == "complete" && !dropState.truncated -> "GOOD"
            coverage >= 0.5 && failures <= 5L -> "PARTIAL"
            else -> "POOR"
        }
    }

    // Prefers the latest post-drive scan; falls back to the latest pre-drive scan.
    private fun dtcEvidenceScan(): DriveLogModuleScanSnapshot? =
        moduleScans.lastOrNull { it.phase == DriveLogScanPhase.POST }?.takeIf { it.modules.isNotEmpty() }
            ?: moduleScans.lastOrNull { it.phase == DriveLogScanPhase.PRE }?.takeIf { it.modules.isNotEmpty() }

    /**
     * Uses the same post-then-pre selection as dtcEvidenceScan, so the source label matches the
     * scan dtcStatus reads.
     */
    private fun dtcEvidenceSource(): String = when {
        moduleScans.lastOrNull { it.phase == DriveLogScanPhase.POST }?.modules?.isNotEmpty() == true -> "post"
        moduleScans.lastOrNull { it.phase == DriveLogScanPhase.PRE }?.modules?.isNotEmpty() == true -> "pre_fallback_post_unavailable"
        else -> "none"
    }

    /**
     * Codes from unverified modules also count. Two verified clean modules plus one unverified
     * gives clear_reachable_modules_only; if any module has codes, it gives codes_present_partial
     * instead.
     */
    private fun dtcStatus(): String {
        val modules = dtcEvidenceScan()?.modules.orEmpty()
        if (modules.isEmpty()) return "unknown"
        val unverified = modules.filterNot { it.verified }
        val verified = modules.filter { it.verified }
        val hasCodes = modules.any { (it.confirmedCodes + it.pendingCodes + it.permanentCodes).isNotEmpty() }
        return when {
            unverified.isEmpty() && hasCodes -> "codes_present"
            unverified.isEmpty() -> "clear_all_modules_verified"
            hasCodes -> "codes_present_partial"
            verified.isNotEmpty() -> "clear_reachable_modules_only"
            else -> "unknown"
        }
    }

    /**
     * Produces key=value lines. Coverage lines read not_measured until a sample with values has
     * arrived; duration and trailing no-data time are clamped at zero, and trailing time is 0 with
     * no frames.
     */
    private fun buildSummary(info: DriveLogFinishInfo): String {
        val observedSampledPidCount = sensorObservations.size
        val configuredSensors = config.exposedSensors.size
        val coverageMeasured = stablePollingReached
        val preScan = moduleScans.lastOrNull { it.phase == DriveLogScanPhase.PRE }
        return buildString {
            appendLine("ZenvoLor drive log summary")
            appendLine("quality=${logQuality(info.postScanStatus)}")
            appendLine("dtcStatus=${dtcStatus()}")
            appendLine("dtcEvidenceSource=${dtcEvidenceSource()}")
            appendLine("captureState=${if (coverageMeasured) "stable_polling" else "pre_poll_incomplete"}")
            appendLine("stablePollingReached=${stablePollingReached}")
            appendLine("coverageMeasured=$coverageMeasured")
            appendLine("complete=${!dropState.truncated}")
            appendLine("truncated=${dropState.truncated}")
            appendLine("droppedRecordCount=${dropState.droppedRecordCount}")
            appendLine("droppedNormalizedSampleCount=$droppedNormalizedSampleCount")
            appendLine("maxUnexpectedNormalizedGapMs=$maxUnexpectedNormalizedGapMs")
            appendLine("startedAtUtc=${Instant.ofEpochMilli(startedAtMs)}")
            appendLine("endedAtUtc=${Instant.ofEpochMilli(info.endedAtMs)}")
            appendLine("durationMs=${(info.endedAtMs - startedAtMs).coerceAtLeast(0)}")
            appendLine("trailingNoDataMs=${lastFrameAtMs?.let { (info.endedAtMs - it).coerceAtLeast(0) } ?: 0}")
            appendLine("endedReason=${info.endedReason}")
            appendLine("loggingMode=${if (config.fastLoggingEnabled) "fast" else "normal"}")
            appendLine("preScanStatus=${preScan?.status ?: "missing"}")
            appendLine("postScanStatus=${info.postScanStatus}")
            appendLine("frames=$frameCount")
            appendLine("sampledValues=$sampledValueCount")
            appendLine("advertisedPidCount=${config.advertisedPids.size}")
            appendLine("observedSampledPidCount=$observedSampledPidCount")
            appendLine("sensorCoverage=${if (coverageMeasured) "$observedSampledPidCount/$configuredSensors" else "not_measured"}")
            appendLine("vehicleApplicableSensorCoverage=${if (coverageMeasured) "$observedSampledPidCount/${applicableSensorCount()}" else "not_measured"}")
            appendLine("configuredVisibleSensorCoverage=${if (coverageMeasured) "${configuredVisibleObservedCount()}/${configuredVisibleSensorCount()}" else "not_measured"}")
            appendLine("exchangeFailures=${exchangeHealth.values.sumOf { it.failureCount }}")
            appendLine("noDataResponses=${exchangeHealth.values.sumOf { it.noDataCount }}")
            appendLine("maxFrameGapMs=$maxFrameGapMs")
            // Counts the non-blank marker lines on disk rather than an in-memory count.
            appendLine("userMarkers=${file("event_markers.ndjson").readLines().count { it.isNotBlank() }}")
        }
    }

    private fun file(name: String): File = File(sessionDir, name)

    /**
     * Opens the file for each line; every line ends with a newline, which the raw byte budget's
     * extra byte accounts for.
     */
    private fun appendLine(name: String, line: String) {
        file(name).appendText(line + "\n")
    }
}
