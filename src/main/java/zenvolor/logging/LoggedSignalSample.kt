/*
 * Holds one serializable sample: a normalized signal, its raw text and its sampledAt time.
 */
package zenvolor.logging

import zenvolor.domain.NormalizedSignal
import kotlinx.serialization.Serializable

@Serializable
data class LoggedSignalSample(
    val signal: NormalizedSignal,
    val rawValue: String,
    val sampledAt: Long,
)
