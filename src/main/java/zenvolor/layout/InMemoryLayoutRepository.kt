/*
 * Keeps the active layout and one custom layout per layout type in memory, with each public method
 * synchronized on the instance. Every layout stored or returned passes through detached, so the
 * repository and its callers hold separate slot lists. Without an injected gatekeeper it uses a
 * free-tier DefaultFeatureGatekeeper.
 */
package zenvolor.layout

import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper

/**
 * In-memory [LayoutRepository] implementation.
 *
 * Custom layout persistence is session-scoped. Storing a custom layout, or activating
 * a layout that is neither built-in nor already stored, is gated through [FeatureGatekeeper].
 */
class InMemoryLayoutRepository(
    private val gatekeeper: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE),
) : LayoutRepository {

    private var activeLayout: DashboardLayout = DefaultLayouts.Balanced.detached()
    private val customLayouts = mutableMapOf<LayoutType, DashboardLayout>()

    @Synchronized
    override fun getActiveLayout(): DashboardLayout = activeLayout.detached()

    @Synchronized
    override fun setActiveLayout(layout: DashboardLayout): CommercialActionResult<Unit> {
        // Uses data-class equality, so any layout equal to a stored custom one passes ungated.
        val existingCustom = customLayouts.values.any { it == layout }
        // A built-in with any field changed, such as one slot swapped, is no longer equal to its
        // preset and so needs the feature.
        val isBuiltIn = layout in listOf(DefaultLayouts.Balanced, DefaultLayouts.Performance, DefaultLayouts.Eco)
        if (!existingCustom && !isBuiltIn) {
            val gate = gatekeeper.require(ZenvoLorFeature.CUSTOM_LAYOUTS)
            if (gate is FeatureGateResult.Blocked) {
                return CommercialActionResult.Blocked(gate)
            }
        }

        activeLayout = layout.detached()
        return CommercialActionResult.Completed(Unit)
    }

    @Synchronized
    override fun getCustomLayouts(): List<DashboardLayout> =
        customLayouts.values.map { it.detached() }

    @Synchronized
    override fun saveCustomLayout(layout: DashboardLayout): CommercialActionResult<Unit> {
        val gate = gatekeeper.require(ZenvoLorFeature.CUSTOM_LAYOUTS)
        if (gate is FeatureGateResult.Blocked) {
            return CommercialActionResult.Blocked(gate)
        }

        // Keyed by type, so two saves with CUSTOM_1 leave one entry, the later layout.
        customLayouts[layout.type] = layout.detached()
        return CommercialActionResult.Completed(Unit)
    }

    // Copies the slot list so callers cannot share mutable state with the repository.
    private fun DashboardLayout.detached(): DashboardLayout = copy(slots = slots.toList())
}
