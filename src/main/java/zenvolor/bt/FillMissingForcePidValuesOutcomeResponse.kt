package zenvolor.bt

import zenvolor.obd.CatalogPid
import zenvolor.obd.ObdTransport

/**
 * Sends the PID's command over the logged transport and returns the raw response.
 */
internal fun fillMissingForcePidValuesOutcomeResponse(
    loggedTransport: ObdTransport,
    pid: CatalogPid,
): String = loggedTransport.transact(pid.command, timeoutMs = 3000L)
