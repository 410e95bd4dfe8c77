/*
 * Serializable record of adapter behaviour flags, plus a check that decides whether initialization
 * may fall back tolerantly.
 */
package zenvolor.bt

import kotlinx.serialization.Serializable

@Serializable
data class AdapterQuirks(
    val identityLine: String? = null,
    val isStn: Boolean = false,
    val rejectsTuningCommands: Boolean = false,
    val echoStuck: Boolean = false,
    val preferredProtocol: String? = null,
    val preferredTransportId: String? = null,
)

/**
 * Tolerant unless quirks are known and have isStn set.
 */
fun initTolerantFallback(quirks: AdapterQuirks?): Boolean =
    quirks == null || !quirks.isStn
