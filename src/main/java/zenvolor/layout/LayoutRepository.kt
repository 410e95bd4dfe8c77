package zenvolor.layout

import zenvolor.entitlement.CommercialActionResult

/**
 * Repository for reading and persisting [DashboardLayout] state.
 */
interface LayoutRepository {
    /** The layout currently rendered by the dashboard grid. */
    fun getActiveLayout(): DashboardLayout
    /**
     * A missing entitlement comes back as the result value rather than as an exception.
     */
    fun setActiveLayout(layout: DashboardLayout): CommercialActionResult<Unit>
    fun getCustomLayouts(): List<DashboardLayout>
    /**
     * The in-memory implementation replaces any stored layout with the same type.
     */
    fun saveCustomLayout(layout: DashboardLayout): CommercialActionResult<Unit>
}
