package zenvolor.diagnostic

import kotlinx.serialization.Serializable

/** Snapshot of adapter capability facts; each one is "UNKNOWN" unless set. */
@Serializable
data class LayeredAdapterFacts(
    val elmAt: String = "UNKNOWN",
    val headers: String = "UNKNOWN",
    val can11Bit: String = "UNKNOWN",
    val can29Bit: String = "UNKNOWN",
    val isoTp: String = "UNKNOWN",
    val longFrames: String = "UNKNOWN",
)
