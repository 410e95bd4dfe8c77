package zenvolor.bt

import zenvolor.obd.ObdTransport

// Sends the header command with a 2000 ms timeout and returns the raw response.
internal class StartSessionHeaderResponse(
    private val newTransport: ObdTransport,
    private val headerCommand: String
) {
    /**
     * Fixed 2000 ms timeout; the raw response is returned unchecked.
     */
    operator fun invoke(): String = newTransport.transact(headerCommand, 2000L)
}
