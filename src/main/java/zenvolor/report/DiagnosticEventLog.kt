package zenvolor.report

import android.content.Context
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Process-wide log of recent diagnostic events, kept in memory and bounded to [MAX_EVENTS], plus
 * the crash files written by the handler that [installCrashHandler] installs. Text is passed
 * through [DiagnosticPrivacy.redact] before it is kept.
 */
object DiagnosticEventLog {
    private const val MAX_EVENTS = 500
    private const val MAX_CRASH_FILES = 10

    private val events = ArrayDeque<DiagnosticEventRecord>()
    private val eventJson = Json { encodeDefaults = true; explicitNulls = false }

    @Volatile
    private var crashDir: File? = null

    @Volatile
    private var typedFailureSink: ((Int, Int, Int) -> Unit)? = null

    /**
     * Writes each uncaught exception to a file under filesDir/crashes, then hands it on to the
     * handler that was installed before. A second call does not wrap the handler again.
     */
    fun installCrashHandler(context: Context) {
        if (crashDir != null) return
        val dir = File(context.filesDir, "crashes")
        crashDir = dir
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                dir.mkdirs()
                File(dir, "crash-${System.currentTimeMillis()}.txt")
                    .writeText(DiagnosticPrivacy.redact("thread=${thread.name}\n${error.stackTraceToString()}"))
                crashFiles().drop(MAX_CRASH_FILES).forEach { it.delete() }
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /** Crash files, newest first; empty before [installCrashHandler]. */
    fun crashFiles(): List<File> =
        crashDir?.listFiles { file -> file.isFile }?.sortedByDescending { it.lastModified() }.orEmpty()

    fun record(kind: String, title: String, detail: String? = null, correlationId: String? = null) {
        val now = System.currentTimeMillis()
        val record = DiagnosticEventRecord(
            timestampMs = now,
            timestampUtc = Instant.ofEpochMilli(now).toString(),
            category = kind,
            message = DiagnosticPrivacy.redact(title),
            detail = detail?.let(DiagnosticPrivacy::redact),
            connectionSessionId = correlationId,
        )
        synchronized(events) {
            events.addLast(record)
            while (events.size > MAX_EVENTS) events.removeFirst()
        }
    }

    /** Hands a typed failure to the sink set by [setTypedFailureSink]; dropped while none is set. */
    fun recordTypedFailure(category: Int, latency: Int, failures: Int) {
        typedFailureSink?.invoke(category, latency, failures)
    }

    fun setTypedFailureSink(sink: ((Int, Int, Int) -> Unit)?) {
        typedFailureSink = sink
    }

    /** Recent events, oldest first, one JSON line each. */
    fun recentEvents(): List<String> = snapshot().map(::encode)

    /** Recent events of the given connection session, oldest first, one JSON line each. */
    fun recentEventsForConnectionSession(connectionSessionId: String?): List<String> =
        partitionForConnectionSession(connectionSessionId).current.map(::encode)

    /**
     * Splits the recent events into those of [connectionSessionId] (current) and all others
     * (historical). A null id has no current events.
     */
    internal fun partitionForConnectionSession(connectionSessionId: String?): EventPartition {
        val (current, historical) = snapshot().partition {
            connectionSessionId != null && it.connectionSessionId == connectionSessionId
        }
        return EventPartition(current, historical)
    }

    private fun snapshot(): List<DiagnosticEventRecord> = synchronized(events) { events.toList() }

    private fun encode(record: DiagnosticEventRecord): String =
        eventJson.encodeToString(DiagnosticEventRecord.serializer(), record)
}
