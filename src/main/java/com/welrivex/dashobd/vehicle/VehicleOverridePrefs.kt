/*
 * Reads, writes and clears a VehicleOverride stored one key per field in a private
 * SharedPreferences file, so saved values last across restarts; loading turns absent or blank
 * entries back into null.
 */
package com.welrivex.dashobd.vehicle

import android.content.Context

private const val VEHICLE_PREFS = "zenvolor_vehicle_prefs"
private const val KEY_YEAR = "override_year"
private const val KEY_MAKE = "override_make"
private const val KEY_MODEL = "override_model"
private const val KEY_TRIM = "override_trim"
private const val KEY_ENGINE = "override_engine"

fun loadVehicleOverride(context: Context): VehicleOverride {
    val prefs = context.getSharedPreferences(VEHICLE_PREFS, Context.MODE_PRIVATE)
    // getInt cannot return null, so 0 marks a missing year and any non-positive stored year loads
    // as null.
    val year = prefs.getInt(KEY_YEAR, 0).takeIf { it > 0 }
    return VehicleOverride(
        year = year,
        make = prefs.getString(KEY_MAKE, null)?.takeIf { it.isNotBlank() },
        model = prefs.getString(KEY_MODEL, null)?.takeIf { it.isNotBlank() },
        trim = prefs.getString(KEY_TRIM, null)?.takeIf { it.isNotBlank() },
        engine = prefs.getString(KEY_ENGINE, null)?.takeIf { it.isNotBlank() }
    )
}

fun saveVehicleOverride(context: Context, override: VehicleOverride) {
    context.getSharedPreferences(VEHICLE_PREFS, Context.MODE_PRIVATE).edit().apply {
        // putInt takes no null, so a null year removes its key; putString with null already
        // removes the string keys.
        if (override.year != null) putInt(KEY_YEAR, override.year) else remove(KEY_YEAR)
        putString(KEY_MAKE, override.make)
        putString(KEY_MODEL, override.model)
        putString(KEY_TRIM, override.trim)
        putString(KEY_ENGINE, override.engine)
        // apply commits asynchronously, but the in-memory values update at once, so a load right
        // after sees them.
        apply()
    }
}

fun clearVehicleOverride(context: Context) {
    context.getSharedPreferences(VEHICLE_PREFS, Context.MODE_PRIVATE).edit()
        .remove(KEY_YEAR)
        .remove(KEY_MAKE)
        .remove(KEY_MODEL)
        .remove(KEY_TRIM)
        .remove(KEY_ENGINE)
        .apply()
}
