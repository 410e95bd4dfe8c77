/*
 * Stores the user's ordered list of dashboard row commands in shared preferences and turns that
 * list into display rows. load reads the saved comma-joined list and drops commands that are not
 * active. It then adds each newly available command once, recording it under a second key, and
 * moves the default commands to the front in default order. saveCustomRows, replaceBasicSensor,
 * resetDefaults and selectBasicPreset all write through save, which sanitizes the list and marks
 * every active migration as applied. project maps each command to a LivePidRow, converting units
 * and turning sample freshness into row freshness.
 */
package zenvolor.dashboard

import android.content.Context
import android.content.SharedPreferences
import zenvolor.account.AccountRuntimeHolder
import zenvolor.deriveBoostVacuumDisplay
import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.obd.PidCatalogLoader
import zenvolor.obd.SignalFreshness
import zenvolor.obd.SignalSample
import zenvolor.ui.settings.quickSetupPresets
import zenvolor.ui.state.ConfiguredSensorCapability
import zenvolor.ui.state.ConnectionStatus
import zenvolor.ui.state.FuelType
import zenvolor.ui.state.LivePidFreshness
import zenvolor.ui.state.LivePidRow
import zenvolor.ui.state.LivePidValueKind
import zenvolor.ui.state.PressureUnit
import zenvolor.ui.state.SpeedUnit
import zenvolor.ui.state.TempUnit

/**
 * Only saveCustomRows consults the gatekeeper. The context is used only to open the preferences
 * file.
 */
class DashboardPidRowConfigurationHost(
    private val context: Context,
    private val gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
) {
    /**
     * This is the fixed default order, filtered to the commands that are currently active. It can
     * be shorter than DefaultCommands, and it is empty when no command is active.
     */
    val defaultCommands: List<String> get() = filteredDefaults(PidCatalogLoader.activeAssignableCommandsOrEmpty())

    fun load(): List<String> {
        val activeCommands = PidCatalogLoader.activeAssignableCommandsOrEmpty()
        val defaultRows = filteredDefaults(activeCommands)
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        // With nothing saved, the defaults are returned without any write, and no migration is
        // recorded as applied.
        val saved = prefs.getString(CommandsKey, null) ?: return defaultRows
        // Entries are trimmed, blanks are dropped, and then inactive commands are removed. For
        // example, "010C, 010D,,XYZ" becomes [010C, 010D] when XYZ is not active.
        val loaded = sanitize(
            commands = saved.split(",").map { it.trim() }.filter { it.isNotBlank() },
            activeCommands = activeCommands,
            defaultRows = defaultRows,
        ).toMutableList()
        // migrated becomes true whenever a migration is recorded for the first time, even if its
        // command was already in the list, so the new applied set still gets written.
        var migrated = false
        val applied = appliedMigrations(prefs).toMutableSet()
        // Newly available commands go right after their related command, or at the end if that one is absent.
        for ((newer, requiredBase) in Migrations) {
            // A command already in the list, or one already applied before, is never inserted again.
            if (newer in activeCommands && newer !in applied) {
                applied += newer
                migrated = true
                if (newer !in loaded) {
                    // Example: with loaded [010C, 0110, 010B] and 0111 based on 0110, baseIndex is
                    // 1 and 0111 goes in at index 2. Migrations runs in insertion order, so 0104,
                    // which is based on 0111, can then find 0111.
                    val baseIndex = loaded.indexOf(requiredBase).takeIf { it >= 0 }
                    val insertAt = baseIndex?.plus(1) ?: loaded.size
                    loaded.add(insertAt, newer)
                }
            }
        }
        // Commands from the default list come first in default order, followed by every other
        // command in its saved order.
        val reordered = reorderStandardCommands(loaded, defaultRows)
        // The list is written back only when a migration was applied or the order changed, so an
        // unchanged list costs no write.
        if (!migrated && reordered == loaded) return reordered
        // Both keys are written in the same edit, so the list and the applied set stay consistent
        // with each other.
        prefs.edit().putString(CommandsKey, reordered.joinToString(","))
            .putString(MigratedKey, applied.joinToString(","))
            .apply()
        return reordered
    }

    /**
     * A Blocked gate returns the gate result and writes nothing. Any other gate result saves the
     * sanitized list and returns it.
     */
    fun saveCustomRows(commands: List<String>): CommercialActionResult<List<String>> =
        when (val gate = gatekeeper.require(ZenvoLorFeature.CUSTOM_LAYOUTS)) {
            is FeatureGateResult.Blocked -> CommercialActionResult.Blocked(gate)
            else -> CommercialActionResult.Completed(save(commands))
        }

    fun replaceBasicSensor(index: Int, command: String): List<String> {
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        // This reads the raw saved list, or the defaults when nothing is saved, and sanitizes it
        // before the index is checked.
        val current = prefs.getString(CommandsKey, null)?.split(",")
            ?.map { it.trim() }
            ?.let(::sanitize)
            ?: defaultCommands
        // Each rejected case returns the current list without writing: an index out of range, an
        // inactive command, or a command already used at another index.
        if (index !in current.indices) return current
        val activeCommands = PidCatalogLoader.activeAssignableCommandsOrEmpty()
        if (command !in activeCommands) return current
        // Putting a command back at its own index is allowed and simply rewrites the same list.
        if (current.withIndex().any { (i, value) -> i != index && value == command }) return current
        val updated = current.toMutableList().also { it[index] = command }
        return save(updated)
    }

    /**
     * Saving the defaults also marks all active migrations as applied, so the next load keeps them
     * where they are.
     */
    fun resetDefaults(): List<String> = save(defaultCommands)

    /**
     * An unknown preset name is rejected with INVALID_INPUT and writes nothing. Preset commands
     * still pass through sanitize inside save.
     */
    fun selectBasicPreset(name: String): CommercialActionResult<List<String>> =
        BasicPresets[name]
            ?.let { CommercialActionResult.Completed(save(it)) }
            ?: CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)

    /**
     * This takes a snapshot of the raw saved string now. The returned function restores that exact
     * string, or removes the key if none existed, and returns the sanitized view of it. The
     * migration key is left untouched.
     */
    fun captureRestoration(): () -> List<String> {
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        val existing = prefs.getString(CommandsKey, null)
        return {
            prefs.edit().apply {
                if (existing == null) remove(CommandsKey) else putString(CommandsKey, existing)
            }.apply()
            existing?.split(",")?.map { it.trim() }?.let(::sanitize) ?: defaultCommands
        }
    }

    /**
     * Every active migration command is added to the applied set here. That way a list saved
     * without those commands is not changed again by load. Set + List keeps the applied entries
     * free of duplicates.
     */
    internal fun save(commands: List<String>): List<String> {
        val sanitized = sanitize(commands)
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        val activeCommands = PidCatalogLoader.activeAssignableCommandsOrEmpty()
        prefs.edit()
            .putString(CommandsKey, sanitized.joinToString(","))
            .putString(MigratedKey, (appliedMigrations(prefs) + Migrations.keys.filter { it in activeCommands }).joinToString(","))
            .apply()
        return sanitized
    }

    fun sanitize(commands: List<String>): List<String> {
        val activeCommands = PidCatalogLoader.activeAssignableCommandsOrEmpty()
        return sanitize(commands, activeCommands, filteredDefaults(activeCommands))
    }

    /**
     * Order follows the input, and distinct keeps the first occurrence. An empty result falls back
     * to the defaults, so a saved list is empty only when no default is active.
     */
    private fun sanitize(
        commands: List<String>,
        activeCommands: Set<String>,
        defaultRows: List<String>,
    ): List<String> = commands
        .filter { it in activeCommands }
        .distinct()
        .take(activeCommands.size)
        .ifEmpty { defaultRows }

    /**
     * This produces one row per command, in the same order as the input. The first branch is
     * checked before the special cases, so a command the catalog lists as not active-assignable is
     * always shown as unavailable.
     */
    fun project(
        commands: List<String>,
        liveValues: Map<String, String>,
        connectionStatus: ConnectionStatus,
        fuelType: FuelType,
        pressureUnit: PressureUnit = PressureUnit.PSI,
        speedUnit: SpeedUnit = SpeedUnit.MPH,
        tempUnit: TempUnit = TempUnit.F,
        capabilities: Map<String, ConfiguredSensorCapability> = emptyMap(),
        samples: Map<String, SignalSample> = emptyMap(),
    ): List<LivePidRow> {
        return commands.map { command ->
            val catalogPid = PidCatalogLoader.getByCommand()[command]
            when {
                catalogPid != null && !catalogPid.isActiveAssignable() -> LivePidRow(
                    name = "${catalogPid.name} (Unavailable)",
                    command = command,
                    value = "--",
                    unit = catalogPid.unit,
                    capability = capabilities[command],
                    sourceProvenance = "NOT_YET_MAPPED",
                    freshness = LivePidFreshness.UNAVAILABLE,
                )
                // The transmission row always reports UNAVAILABLE freshness, whatever the samples
                // hold, but it still shows any live value converted to the chosen unit.
                command == TransmissionTempCommand -> LivePidRow(
                    name = "Transmission Temp",
                    command = TransmissionTempCommand,
                    value = formatTemperature(liveValues[TransmissionTempCommand] ?: "--", tempUnit),
                    unit = tempUnit.label,
                    capability = capabilities[command],
                    sourceProvenance = "NOT_YET_MAPPED",
                    freshness = LivePidFreshness.UNAVAILABLE,
                )
                // Oil temperature is converted like the other temperatures, but its freshness
                // comes from its own sample.
                command == "015C" -> LivePidRow(
                    name = "Oil Temp",
                    command = command,
                    value = formatTemperature(liveValues[command] ?: "--", tempUnit),
                    unit = tempUnit.label,
                    capability = capabilities[command],
                    freshness = freshnessOf(command, samples),
                )
                command == "010B" -> {
                    val display = deriveBoostVacuumDisplay(liveValues, pressureUnit)
                    val mapFresh = freshnessOf("010B", samples)
                    val baroFresh = freshnessOf("0133", samples)
                    // Gauge pressure needs fresh manifold and barometric readings; otherwise show the raw absolute value.
                    if (display.value != "--" &&
                        mapFresh == LivePidFreshness.FRESH &&
                        baroFresh == LivePidFreshness.FRESH
                    ) {
                        LivePidRow(
                            name = display.name,
                            command = command,
                            value = display.value,
                            unit = display.unit,
                            capability = capabilities[command],
                            valueKind = LivePidValueKind.DERIVED_GAUGE_PRESSURE,
                            sourceCommands = setOf("010B", "0133"),
                            sourceProvenance = "DERIVED_MAP_ABS_MINUS_BARO_ABS",
                            freshness = LivePidFreshness.FRESH,
                        )
                    } else {
                        LivePidRow(
                            name = "Intake Manifold Absolute Pressure",
                            command = command,
                            value = liveValues[command] ?: "--",
                            unit = "kPa_abs",
                            capability = capabilities[command],
                            valueKind = LivePidValueKind.ABSOLUTE_PRESSURE,
                            sourceCommands = setOf("010B"),
                            sourceProvenance = "SAE_MODE_01_PID_0B_ABSOLUTE",
                            freshness = mapFresh,
                        )
                    }
                }
                // Only speed, three temperature commands and throttle are converted. Every other
                // catalog command shows its live value and catalog unit unchanged.
                catalogPid != null -> {
                    var displayValue = liveValues[catalogPid.command] ?: "--"
                    when (catalogPid.command) {
                        "010D" -> displayValue = formatSpeed(displayValue, speedUnit)
                        "0105", "0146", "010F" -> displayValue = formatTemperature(displayValue, tempUnit)
                        "0111" -> displayValue = displayThrottle(displayValue, fuelType)
                    }
                    val unit = when (catalogPid.command) {
                        "010D" -> speedUnit.label
                        "0105", "0146", "010F" -> tempUnit.label
                        else -> catalogPid.unit
                    }
                    LivePidRow(
                        name = catalogPid.name,
                        command = catalogPid.command,
                        value = displayValue,
                        unit = unit,
                        capability = capabilities[command],
                        freshness = freshnessOf(command, samples),
                    )
                }
                else -> LivePidRow(
                    name = "Unknown",
                    command = command,
                    value = "--",
                    unit = "",
                    capability = capabilities[command],
                )
            }
        }
    }

    /**
     * A command with no sample maps to UNAVAILABLE, the same as an explicit UNAVAILABLE sample.
     */
    private fun freshnessOf(command: String, samples: Map<String, SignalSample>): LivePidFreshness =
        when (samples[command]?.freshness) {
            SignalFreshness.FRESH -> LivePidFreshness.FRESH
            SignalFreshness.RETAINED -> LivePidFreshness.RETAINED
            SignalFreshness.STALE -> LivePidFreshness.STALE
            SignalFreshness.UNAVAILABLE, null -> LivePidFreshness.UNAVAILABLE
        }

    /**
     * A non-numeric value such as "--" is returned as is. toInt truncates, so 100 km/h becomes
     * 62.1371 and then "62" in MPH.
     */
    private fun formatSpeed(rawSpeedKmh: String, speedUnit: SpeedUnit): String {
        val sourceKmh = rawSpeedKmh.toDoubleOrNull() ?: return rawSpeedKmh
        return when (speedUnit) {
            SpeedUnit.KMH -> sourceKmh.toInt().toString()
            SpeedUnit.MPH -> (sourceKmh * 0.621371).toInt().toString()
        }
    }

    /**
     * A non-numeric value is returned unchanged. Examples: 100 °C gives 212 °F, and 37.9 °C gives
     * "37" in C because toInt truncates toward zero.
     */
    private fun formatTemperature(rawTemperatureC: String, tempUnit: TempUnit): String {
        val sourceCelsius = rawTemperatureC.toDoubleOrNull() ?: return rawTemperatureC
        return when (tempUnit) {
            TempUnit.C -> sourceCelsius.toInt().toString()
            TempUnit.F -> ((sourceCelsius * 9.0 / 5.0) + 32).toInt().toString()
        }
    }

    // Diesel engines report the throttle inverted, so the value is flipped for display.
    private fun displayThrottle(rawThrottle: String, fuelType: FuelType): String {
        // Only whole numbers are flipped. "12.5" fails toIntOrNull and is shown unchanged.
        val rawValue = rawThrottle.toIntOrNull() ?: return rawThrottle
        return when (fuelType) {
            // 30 becomes 70. 120 would become -20, which is clamped to 0.
            FuelType.DIESEL -> (100 - rawValue).coerceIn(0, 100).toString()
            FuelType.GAS, FuelType.UNKNOWN -> rawThrottle
        }
    }

    /**
     * A missing key gives an empty set. Blank entries from stray commas are ignored.
     */
    private fun appliedMigrations(prefs: SharedPreferences): Set<String> =
        prefs.getString(MigratedKey, null)?.split(",")?.filter { it.isNotBlank() }?.toSet().orEmpty()

    private fun filteredDefaults(activeCommands: Set<String>): List<String> =
        DefaultCommands.filter { it in activeCommands }

    /**
     * Example: [X, 010D, 010C] with defaults starting [010C, 010D] becomes [010C, 010D, X].
     */
    private fun reorderStandardCommands(commands: List<String>, defaultRows: List<String>): List<String> =
        defaultRows.filter { it in commands } + commands.filter { it !in defaultRows }

    private companion object {
        const val PrefsName = "zenvolor_row_commands"
        const val CommandsKey = "commands"
        const val MigratedKey = "migrated_commands"
        const val TransmissionTempCommand = "TRANS_TEMP"
        /**
         * This order sets the front of every reordered list and the fallback rows.
         */
        val DefaultCommands = listOf("010C", "010D", "0105", TransmissionTempCommand, "0104", "0111", "012F", "0142", "0110", "010B", "015C")
        /**
         * Each entry maps a newer command to the command it is inserted after. The map keeps
         * insertion order, which load relies on.
         */
        val Migrations = linkedMapOf(
            "0111" to "0110",
            "0104" to "0111",
            "012F" to "015C",
            TransmissionTempCommand to "0105",
        )
        /**
         * If two presets share a name, associate keeps the one that appears later.
         */
        val BasicPresets = quickSetupPresets.associate { preset -> preset.name to preset.rowCommands.toList() }
    }
}
