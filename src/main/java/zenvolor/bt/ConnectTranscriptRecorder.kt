/*
 * Keeps a rolling window of transcript entries in arrival order. begin clears the window and
 * writes a SESSION marker, and recordExchange and recordState append through recordLocked, which
 * redacts, truncates and evicts. snapshot returns a copy of the window, and toNdjson renders it as
 * one JSON object per line.
 */
package zenvolor.bt

import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.text.Regex

/**
 * Bounded, privacy-scrubbed evidence log for one connection transcript.
 * MAC addresses and full VINs are redacted before an entry is stored. Public
 * methods are guarded by the instance monitor.
 */
public class ConnectTranscriptRecorder(
    private val capacity: Int = 512,
) {
    private val entries = ArrayDeque<ConnectTranscriptEntry>()

    public fun begin(epoch: Long) = synchronized(this) {
        entries.clear()
        recordLocked(
            epoch = epoch,
            stage = "SESSION",
            tx = null,
            rawRx = null,
            verdict = "begin",
        )
    }

    public fun recordExchange(
        epoch: Long,
        stage: String,
        tx: String,
        rawRx: String?,
        verdict: String,
    ) = synchronized(this) {
        recordLocked(epoch, stage, tx, rawRx, verdict)
    }

    public fun recordState(
        epoch: Long,
        state: String,
        detail: String? = null,
    ) = synchronized(this) {
        recordLocked(
            epoch = epoch,
            stage = "STATE",
            tx = null,
            rawRx = detail,
            verdict = state,
        )
    }

    public fun snapshot(): List<ConnectTranscriptEntry> = synchronized(this) {
        entries.toList()
    }

    public fun toNdjson(): String = synchronized(this) {
        // Each entry becomes one compact JSON line. A non-empty log ends with a trailing newline,
        // and an empty log yields "".
        entries.joinToString(
            separator = "\n",
            postfix = if (entries.isEmpty()) "" else "\n",
            transform = { entry ->
                buildJsonObject {
                    put("timestampMs", JsonPrimitive(entry.timestampMs))
                    put("epoch", JsonPrimitive(entry.epoch))
                    put("stage", JsonPrimitive(entry.stage))
                    // Null tx or rawRx is left out of the object rather than written as a JSON
                    // null.
                    entry.tx?.let { put("tx", JsonPrimitive(it)) }
                    entry.rawRx?.let { put("rawRx", JsonPrimitive(it)) }
                    put("verdict", JsonPrimitive(entry.verdict))
                }.toString()
            },
        )
    }

    private fun recordLocked(
        epoch: Long,
        stage: String,
        tx: String?,
        rawRx: String?,
        verdict: String,
    ) {
        // With a capacity of zero or less nothing is stored, so begin leaves the log empty.
        if (capacity <= 0) return
        // Evicts the oldest entries first. With capacity 2 and two entries, the first is dropped
        // before the new one is added, so the size stays at 2.
        while (entries.size >= capacity) entries.removeFirst()
        // Redaction runs on the full string before truncation, so a MAC or VIN that straddles the
        // length limit is replaced whole rather than left partly visible.
        entries.addLast(
            ConnectTranscriptEntry(
                timestampMs = System.currentTimeMillis(),
                epoch = epoch,
                stage = stage.sanitizeForTranscript().take(64),
                tx = tx?.sanitizeForTranscript()?.take(64),
                rawRx = rawRx?.sanitizeForTranscript()?.take(2_048),
                verdict = verdict.sanitizeForTranscript().take(128),
            ),
        )
    }

    /** Redacts MAC addresses, then full VINs. */
    private fun String.sanitizeForTranscript(): String =
        replace(MacAddress, "[REDACTED_MAC]")
            .replace(FullVin, "[REDACTED_VIN]")

    private companion object {
        // Matches six hex pairs joined by ':' or '-' that are not adjacent to further hex digits.
        val MacAddress =
            Regex("""(?i)(?<![0-9a-f])(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}(?![0-9a-f])""")

        // Any 17-character run from this class is redacted, including runs that are not VINs. The
        // class excludes I, O and Q.
        val FullVin = Regex("""(?i)(?<![a-z0-9])[a-hj-npr-z0-9]{17}(?![a-z0-9])""")
    }
}
