/*
 * Turns the reply text or the exception from one PID request into a ProbeOutcome. Replies are
 * checked in a fixed order: a complete explicit NO DATA, then an unavailable route, then payload
 * extraction and decoding, with either of the last two failing reported as a parse failure
 * carrying the raw text. Exceptions become a timeout or a transport failure, while cancellation is
 * rethrown.
 */
package zenvolor.obd

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

internal object ForcePollProbe {
    fun classifyResponse(raw: String, pid: Int, decode: (List<Int>) -> String?): ProbeOutcome {
        if (isCompleteExplicitNoData(raw)) return ProbeOutcome.DefinitiveNoData
        if (ElmFrameParser.isRouteUnavailable(raw)) return ProbeOutcome.TransportFailure()
        val payload = ElmFrameParser.mode01Payload(raw, pid) ?: return ProbeOutcome.ParseFailure(raw)
        return decode(payload)?.let(ProbeOutcome::Value) ?: ProbeOutcome.ParseFailure(raw)
    }

    /** Never swallow an in-flight coroutine cancellation; retain that lifecycle signal. */
    fun classifyException(t: Throwable): ProbeOutcome {
        if (t is CancellationException) throw t
        return when {
            t is TimeoutException -> ProbeOutcome.Timeout
            // An IOException counts as a timeout only when its message contains "Timed out" in any
            // letter case.
            t is IOException && t.message?.contains("Timed out", ignoreCase = true) == true ->
                ProbeOutcome.Timeout
            else -> ProbeOutcome.TransportFailure(t)
        }
    }

    /** True when the reply is a single NO DATA line terminated by the prompt. */
    private fun isCompleteExplicitNoData(raw: String): Boolean {
        val responseLines = ElmFrameParser.responseLines(raw)
        return raw.trimEnd().endsWith(">") &&
            responseLines.size == 1 &&
            responseLines.single().equals("NO DATA", ignoreCase = true)
    }
}
