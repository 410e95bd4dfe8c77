/*
 * Outcome of a BMW EDIABAS live-data read: a string map of values with the set of commands
 * attempted, a lost transport, or no reading possible.
 */
package zenvolor.diagnostic.layers

sealed interface BmwEdiabasLiveReadResult {
    data class Completed(
        val values: Map<String, String>,
        val attemptedCommands: Set<String>
    ) : BmwEdiabasLiveReadResult
    data object TransportLost : BmwEdiabasLiveReadResult
    data object Unavailable : BmwEdiabasLiveReadResult
}
