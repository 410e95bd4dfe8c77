package zenvolor.bt

import zenvolor.obd.ObdTransport

// Reads the adapter voltage (ATRV) with a 1000 ms timeout and returns the raw response.
internal class ReadAdapterVoltageResponse(
    private val activeTransport: ObdTransport
) {
    /**
     * Fixed 1000 ms timeout; the response is returned unparsed to the caller.
     */
    operator fun invoke(): String = activeTransport.transact("ATRV", 1000L)
}
