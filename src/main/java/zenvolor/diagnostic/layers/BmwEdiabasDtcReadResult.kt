/*
 * Outcome of a BMW EDIABAS fault read: the faults found, a lost transport, or no reading possible.
 */
package zenvolor.diagnostic.layers

sealed interface BmwEdiabasDtcReadResult {
    data class Completed(val faults: List<BmwEdiabasDtc>) : BmwEdiabasDtcReadResult
    data object TransportLost : BmwEdiabasDtcReadResult
    data object Unavailable : BmwEdiabasDtcReadResult
}
