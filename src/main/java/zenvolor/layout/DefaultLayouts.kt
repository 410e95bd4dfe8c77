/*
 * Defines the built-in dashboard presets, each filling grid positions 0 through 7 with one
 * normalized signal. They keep the DashboardLayout defaults, so each is marked default and not
 * savable. The all list holds exactly these three, so forType returns null for any custom layout
 * type.
 */
package zenvolor.layout

import zenvolor.domain.NormalizedSignal

/** Built-in layout presets shipped with ZenvoLor. */
object DefaultLayouts {

    /**
     * General-purpose mix of engine, speed, temperature, electrical and fuel readings, and the
     * layout InMemoryLayoutRepository starts with as active.
     */
    val Balanced = DashboardLayout(
        type = LayoutType.BALANCED,
        name = "Balanced",
        slots = listOf(
            LayoutSlot(0, NormalizedSignal.ENGINE_RPM),
            LayoutSlot(1, NormalizedSignal.VEHICLE_SPEED),
            LayoutSlot(2, NormalizedSignal.COOLANT_TEMP),
            LayoutSlot(3, NormalizedSignal.ENGINE_LOAD),
            LayoutSlot(4, NormalizedSignal.THROTTLE_POSITION),
            LayoutSlot(5, NormalizedSignal.BATTERY_VOLTAGE),
            LayoutSlot(6, NormalizedSignal.MAF_RATE),
            LayoutSlot(7, NormalizedSignal.FUEL_LEVEL),
        ),
    )

    /**
     * Swaps speed, battery voltage and fuel level for boost pressure, oil temperature and intake
     * air temperature, while keeping RPM at position 0.
     */
    val Performance = DashboardLayout(
        type = LayoutType.PERFORMANCE,
        name = "Performance",
        slots = listOf(
            LayoutSlot(0, NormalizedSignal.ENGINE_RPM),
            LayoutSlot(1, NormalizedSignal.THROTTLE_POSITION),
            LayoutSlot(2, NormalizedSignal.BOOST_PRESSURE),
            LayoutSlot(3, NormalizedSignal.ENGINE_LOAD),
            LayoutSlot(4, NormalizedSignal.COOLANT_TEMP),
            LayoutSlot(5, NormalizedSignal.OIL_TEMP),
            LayoutSlot(6, NormalizedSignal.MAF_RATE),
            LayoutSlot(7, NormalizedSignal.INTAKE_AIR_TEMP),
        ),
    )

    /**
     * Moves fuel level to position 2 and adds short-term fuel trim for bank 1 at position 6.
     */
    val Eco = DashboardLayout(
        type = LayoutType.ECO,
        name = "Eco",
        slots = listOf(
            LayoutSlot(0, NormalizedSignal.ENGINE_RPM),
            LayoutSlot(1, NormalizedSignal.VEHICLE_SPEED),
            LayoutSlot(2, NormalizedSignal.FUEL_LEVEL),
            LayoutSlot(3, NormalizedSignal.ENGINE_LOAD),
            LayoutSlot(4, NormalizedSignal.COOLANT_TEMP),
            LayoutSlot(5, NormalizedSignal.BATTERY_VOLTAGE),
            LayoutSlot(6, NormalizedSignal.SHORT_TERM_FUEL_TRIM_BANK_1),
            LayoutSlot(7, NormalizedSignal.INTAKE_AIR_TEMP),
        ),
    )

    /** All built-in default layouts in declaration order. */
    val all: List<DashboardLayout> = listOf(Balanced, Performance, Eco)

    /** Returns the default layout for [type], or null if not found. */
    fun forType(type: LayoutType): DashboardLayout? = all.firstOrNull { it.type == type }
}
