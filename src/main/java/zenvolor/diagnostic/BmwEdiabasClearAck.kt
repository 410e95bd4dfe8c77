/*
 * Reply to a clear request: accepted, or rejected or uncertain with detail.
 */
package zenvolor.diagnostic

sealed interface BmwEdiabasClearAck {
    data object Accepted : BmwEdiabasClearAck
    data class Rejected(val detail: String) : BmwEdiabasClearAck
    data class Uncertain(val detail: String) : BmwEdiabasClearAck
}
