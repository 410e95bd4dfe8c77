package zenvolor.layout

/** Full dashboard layout descriptor. */
data class DashboardLayout(
    val type: LayoutType,
    val name: String,
    val slots: List<LayoutSlot>,
    val isDefault: Boolean = true,
    val isSavable: Boolean = false,
)
