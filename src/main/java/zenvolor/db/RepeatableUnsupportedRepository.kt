/*
 * Keeps one evidence row per surface, vehicle, adapter profile and command, counts how many
 * sessions have reported that command as unsupported, and exports one vehicle's rows as
 * newline-delimited JSON. recordSessionConfirmation reads the current row through the DAO, merges
 * in the new evidence, upserts the result, then calls the DAO's prune with MAX_ROWS_PER_VEHICLE.
 * Confidence is never stored: exportNdjson derives it from seenSessions through confidenceOf. All
 * timestamps come from the injected clock.
 */
package zenvolor.db

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Bounded, session-gated store + NDJSON exporter for repeatable
 * unsupported-command evidence.
 */
class RepeatableUnsupportedRepository(
    private val dao: RepeatableUnsupportedDao,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Record supporting evidence from a session. A repeat from the same session only
     * refreshes definitive, reason, rawSample and lastSeenMs. A different session increments
     * [RepeatableUnsupportedRecord.seenSessions]; at >= 3 the read-time confidence becomes
     * CONFIRMED_REPEATABLE.
     */
    suspend fun recordSessionConfirmation(
        surface: String,
        vehicleKey: String,
        adapterProfileId: String,
        transportType: String,
        protocol: String,
        command: String,
        moduleId: String?,
        cause: String,
        definitive: Boolean = true,
        reason: String,
        rawSample: String,
        sessionId: String,
        appVersion: String,
        buildType: String,
    ) {
        // Transport, protocol and moduleId are not part of the key, so a report over a different
        // protocol updates the same row.
        val id = idOf(surface, vehicleKey, adapterProfileId, command)
        // One clock reading serves both firstSeenMs and lastSeenMs on a new row, so they start out
        // equal.
        val now = clock()
        val existing = dao.getById(id)
        // Only lastSessionId is compared, not a session history, so sessions A, B, A give
        // seenSessions 3 and reach CONFIRMED_REPEATABLE.
        val updated = when {
            existing == null -> RepeatableUnsupportedRecord(
                id = id,
                surface = surface,
                vehicleKey = vehicleKey,
                adapterProfileId = adapterProfileId,
                transportType = transportType,
                protocol = protocol,
                command = command,
                moduleId = moduleId,
                cause = cause,
                definitive = definitive,
                reason = reason,
                rawSample = rawSample,
                firstSeenMs = now,
                lastSeenMs = now,
                seenSessions = 1,
                lastSessionId = sessionId,
                appVersion = appVersion,
                buildType = buildType,
            )
            // A same-session repeat leaves seenSessions, firstSeenMs, transportType, protocol,
            // cause and the build fields unchanged.
            existing.lastSessionId == sessionId -> existing.copy(
                definitive = definitive,
                reason = reason,
                rawSample = rawSample,
                lastSeenMs = now,
            )
            else -> existing.copy(
                transportType = transportType,
                protocol = protocol,
                cause = cause,
                definitive = definitive,
                reason = reason,
                rawSample = rawSample,
                lastSeenMs = now,
                seenSessions = existing.seenSessions + 1,
                lastSessionId = sessionId,
                appVersion = appVersion,
                buildType = buildType,
            )
        }
        // Pruning runs after the upsert, so the row just written is among those the DAO considers
        // when enforcing the bound.
        dao.upsert(updated)
        dao.pruneToNewest(vehicleKey, MAX_ROWS_PER_VEHICLE)
    }

    /** NDJSON export for one vehicle: one JSON object per line. */
    suspend fun exportNdjson(vehicleKey: String): String =
        dao.getForVehicle(vehicleKey).joinToString("\n") { r ->
            exportJson.encodeToString(
                ExportRow(
                    surface = r.surface,
                    vehicleKey = r.vehicleKey,
                    adapterProfileId = r.adapterProfileId,
                    transportType = r.transportType,
                    protocol = r.protocol,
                    command = r.command,
                    moduleId = r.moduleId,
                    cause = r.cause,
                    definitive = r.definitive,
                    reason = r.reason,
                    rawSample = r.rawSample,
                    firstSeenMs = r.firstSeenMs,
                    lastSeenMs = r.lastSeenMs,
                    seenSessions = r.seenSessions,
                    confidence = confidenceOf(r.seenSessions),
                    appVersion = r.appVersion,
                    buildType = r.buildType,
                    schemaVersion = r.schemaVersion,
                ),
            )
        }

    /**
     * Export shape kept apart from the stored record; it adds the derived confidence and omits id
     * and lastSessionId.
     */
    @Serializable
    private data class ExportRow(
        val surface: String,
        val vehicleKey: String,
        val adapterProfileId: String,
        val transportType: String,
        val protocol: String,
        val command: String,
        val moduleId: String?,
        val cause: String,
        val definitive: Boolean,
        val reason: String,
        val rawSample: String,
        val firstSeenMs: Long,
        val lastSeenMs: Long,
        val seenSessions: Int,
        val confidence: String,
        val appVersion: String,
        val buildType: String,
        val schemaVersion: Int,
    )

    /**
     * An empty vehicle exports as an empty string, and rows are joined without a trailing newline.
     */
    companion object {
        /** Read-time confidence policy (data keeps seenSessions, always). */
        fun confidenceOf(seenSessions: Int): String =
            if (seenSessions >= 3) "CONFIRMED_REPEATABLE" else "PROVISIONAL"

        /**
         * Joins the four key parts with a pipe, e.g. ("obd", "car1", "p1", "0902") gives
         * "obd|car1|p1|0902"; moduleId never changes after a row is created, because neither
         * update branch copies it.
         */
        fun idOf(surface: String, vehicleKey: String, adapterProfileId: String, command: String): String =
            "$surface|$vehicleKey|$adapterProfileId|$command"

        /** Per-vehicle bound on stored rows. */
        const val MAX_ROWS_PER_VEHICLE: Int = 500

        /**
         * Both flags make every line carry every key, so a missing moduleId is written as an
         * explicit null rather than dropped.
         */
        private val exportJson = Json {
            encodeDefaults = true
            explicitNulls = true
        }
    }
}
