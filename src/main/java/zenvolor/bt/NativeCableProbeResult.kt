/*
 * Outcome of a native cable probe: either a verified transport or the probe failure that rejected
 * it.
 */
package zenvolor.bt

import zenvolor.obd.NativeLinkTransport

sealed interface NativeCableProbeResult {
    data class Verified(val transport: NativeLinkTransport) : NativeCableProbeResult
    data class Rejected(val failure: ProbeResult) : NativeCableProbeResult
}
