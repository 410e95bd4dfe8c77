package zenvolor.bt

import android.content.Context
import zenvolor.obd.ObdTransport

/** Discovers and connects to a single family of adapters. */
interface AdapterTransport {
    /**
     * Registry lookup and saved selections compare this id exactly, so it must stay unique and
     * stable.
     */
    val id: String
    val displayName: String

    /** Returns locally knowable adapter candidates without connecting. */
    fun discoverAdapters(context: Context): List<AdapterCandidate>

    /** Resolves a stable transport identifier back to its live candidate when known. */
    fun resolve(context: Context, identifier: String): AdapterCandidate? = null

    /** Connects to the given candidate and returns a ready, connected transport. */
    suspend fun connect(context: Context, candidate: AdapterCandidate): ObdTransport
}
