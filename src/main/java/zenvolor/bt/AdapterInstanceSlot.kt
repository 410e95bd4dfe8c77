package zenvolor.bt

import kotlinx.serialization.Serializable

/**
 * One saved adapter slot: its [id], display [name] and the [endpoint] it connects to.
 */
@Serializable
data class AdapterInstanceSlot(
    val id: String,
    val name: String,
    val endpoint: String,
)
