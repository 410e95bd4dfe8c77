/*
 * Stores the four measurement units in their own private SharedPreferences file, each as its
 * enum's key string.
 */
package zenvolor

import android.content.Context
import zenvolor.ui.state.FuelEconomyUnit
import zenvolor.ui.state.PressureUnit
import zenvolor.ui.state.SpeedUnit
import zenvolor.ui.state.TempUnit
import zenvolor.ui.state.UnitsPreferences

private const val UnitsPrefsName = "zenvolor_units"

/**
 * Each unit is the entry whose key equals the stored string; a missing or unrecognized string
 * falls back to MPH, F, PSI or MPG.
 */
internal fun loadUnitsPreferences(context: Context): UnitsPreferences {
    val p = context.getSharedPreferences(UnitsPrefsName, Context.MODE_PRIVATE)
    return UnitsPreferences(
        speed = SpeedUnit.entries.firstOrNull { it.key == p.getString("speed", null) } ?: SpeedUnit.MPH,
        temperature = TempUnit.entries.firstOrNull { it.key == p.getString("temperature", null) } ?: TempUnit.F,
        pressure = PressureUnit.entries.firstOrNull { it.key == p.getString("pressure", null) } ?: PressureUnit.PSI,
        fuelEconomy = FuelEconomyUnit.entries.firstOrNull { it.key == p.getString("fuel_economy", null) } ?: FuelEconomyUnit.MPG,
    )
}

/**
 * These key names must match the literals read in loadUnitsPreferences, or saved units are lost on
 * load.
 */
internal fun saveUnitsPreferences(context: Context, units: UnitsPreferences) {
    context.getSharedPreferences(UnitsPrefsName, Context.MODE_PRIVATE).edit()
        .putString("speed", units.speed.key)
        .putString("temperature", units.temperature.key)
        .putString("pressure", units.pressure.key)
        .putString("fuel_economy", units.fuelEconomy.key)
        .apply()
}
