package zenvolor.ui.state

/**
 * Unit preferences model. Defaults to the imperial units.
 */
data class UnitsPreferences(
    val speed: SpeedUnit = SpeedUnit.MPH,
    val temperature: TempUnit = TempUnit.F,
    val pressure: PressureUnit = PressureUnit.PSI,
    val fuelEconomy: FuelEconomyUnit = FuelEconomyUnit.MPG
)

/**
 * Derives the configured system label ("METRIC", "IMPERIAL",
 * or "CUSTOM") from the individual unit choices.
 *
 * KMH+C+BAR+L100KM is METRIC, MPH+F+PSI+MPG is IMPERIAL, and any other
 * combination is CUSTOM.
 */
fun UnitsPreferences.systemLabel(): String = when {
    /**
     * All four units must match, so changing one unit, such as KMH with F, makes the result
     * CUSTOM.
     */
    speed == SpeedUnit.KMH &&
        temperature == TempUnit.C &&
        pressure == PressureUnit.BAR &&
        fuelEconomy == FuelEconomyUnit.L100KM -> "METRIC"
    /**
     * A default-constructed UnitsPreferences matches this branch, so it reports IMPERIAL until any
     * unit is changed.
     */
    speed == SpeedUnit.MPH &&
        temperature == TempUnit.F &&
        pressure == PressureUnit.PSI &&
        fuelEconomy == FuelEconomyUnit.MPG -> "IMPERIAL"
    else -> "CUSTOM"
}
