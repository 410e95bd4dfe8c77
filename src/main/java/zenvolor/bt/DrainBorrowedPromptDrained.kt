/*
 * Reads a borrowed raw transport up to its prompt, waiting 250 ms.
 */
package zenvolor.bt

import zenvolor.obd.RawObdTransport

internal fun drainBorrowedPromptDrained(raw: RawObdTransport): String =
    raw.readRawUntilPrompt(timeoutMs = 250L)
