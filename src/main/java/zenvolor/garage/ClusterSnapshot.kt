package zenvolor.garage

import kotlinx.serialization.Serializable

/**
 * Dashboard cluster (gauge/layout) configuration. [activeLayout] is the layout name; [configJson]
 * carries the per-layout configuration as an opaque JSON string.
 */
@Serializable
data class ClusterSnapshot(
    val activeLayout: String = "Balanced",
    val configJson: String = "",
)
