/*
 * Persists one crash envelope as a short-keyed ASCII JSON object in a no-backup file and reads it
 * back under strict checks. write keeps at most eight frames, silently skips any payload over 256
 * bytes, and syncs the file descriptor after writing. read wraps parsing and validation in
 * runCatching, so a missing, oversized, malformed or out-of-range file yields null rather than an
 * exception. clear deletes the file.
 */
package zenvolor.telemetry

import android.content.Context
import java.io.File
import java.io.IOException
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** Crash-durable store capped at 256 payload bytes. Corrupt files are ignored. */
internal class CrashEnvelopeStore(private val file: File) {
    constructor(context: Context) : this(
        File(context.noBackupFilesDir, "telemetry-v1/crash-envelope.json")
    )

    @Throws(IOException::class)
    fun write(value: CrashEnvelope) {
        val payload = buildJsonObject {
            put("error", value.errorCodeId)
            put("component", value.componentId)
            put("phase", value.lifecyclePhaseId)
            put("elapsed", value.elapsedMs)
            put("app", value.appVersionCode)
            value.exceptionClassId?.let { put("exception", it) }
            put("frames", JsonArray(value.stackSymbolIds.take(8).map(::JsonPrimitive)))
        }.toString().toByteArray(Charsets.US_ASCII)
        // Returning before the file is opened leaves any earlier envelope on disk untouched.
        if (payload.size > 256) return
        file.parentFile?.mkdirs()
        // The sync pushes the bytes to storage before the capturing process goes on.
        file.outputStream().use { output -> output.write(payload); output.fd.sync() }
    }

    fun read(): CrashEnvelope? = runCatching {
        // Empty files and files longer than the write cap count as absent.
        if (!file.isFile || file.length() !in 1..256) return@runCatching null
        val root = TelemetryWire.json.parseToJsonElement(file.readText(Charsets.US_ASCII)).jsonObject
        // A key outside this set makes read return null.
        require(root.keys.all { it in setOf("error", "component", "phase", "elapsed", "app", "exception", "frames") })
        fun id(name: String) = root.getValue(name).jsonPrimitive.int
        val frames = root.getValue("frames").jsonArray.map { it.jsonPrimitive.int }.also {
            // Each frame id must lie in 1..5.
            require(it.size <= 8); require(it.all { id -> id in 1 until 6 })
        }
        CrashEnvelope(
            errorCodeId = id("error"), componentId = id("component"),
            lifecyclePhaseId = id("phase"), exceptionClassId = root["exception"]?.jsonPrimitive?.int,
            stackSymbolIds = frames, elapsedMs = root.getValue("elapsed").jsonPrimitive.long,
            appVersionCode = id("app")
        ).also {
            // Only error code 3 with component 1 passes, so an envelope written with other codes
            // reads back as null.
            require(it.errorCodeId == 3 && it.componentId == 1 && it.lifecyclePhaseId in 1 until 6)
            require(it.elapsedMs >= 0 && it.appVersionCode > 0)
            require(it.exceptionClassId == null || it.exceptionClassId in 1 until 7)
        }
    }.getOrNull()

    fun clear() { file.delete() }
}
