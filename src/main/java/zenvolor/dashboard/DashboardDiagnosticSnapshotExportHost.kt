/*
 * Builds a plain-text diagnostics report from a snapshot input and saves it under the output root.
 * compose renders key=value lines, passing adapter text through DiagnosticPrivacy.redact and
 * sorting the capability and live-value maps by command. write creates the diagnostics directory
 * if needed and stores the text in a new timestamped file. The two calls share no state, so
 * callers compose first and hand the string to write.
 */
package zenvolor.dashboard

import zenvolor.deriveBoostVacuumKpa
import zenvolor.report.DiagnosticPrivacy
import java.io.File
import java.io.IOException

class DashboardDiagnosticSnapshotExportHost(
    private val outputRoot: File,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    fun compose(input: DashboardDiagnosticSnapshotInput): String {
        // Only key presence counts, so a required command mapped to any value, even an empty
        // string, is not reported missing.
        val missing = RequiredCommands.filterNot { command -> input.liveValues.containsKey(command) }
        return buildString {
            appendLine("ZenvoLor diagnostics snapshot")
            appendLine("timestamp=${input.timestamp}")
            appendLine("connection_state=${input.connectionState}")
            appendLine("status=${input.dashboardStatus}")
            val adapter = input.adapter
            // An explicit adapterName or adapterAddress wins over the adapter's own fields,
            // falling back to none or n/a, and every choice is redacted.
            appendLine(
                "adapter=${DiagnosticPrivacy.redact(input.adapterName ?: adapter?.name ?: "none")} (${DiagnosticPrivacy.redact(input.adapterAddress ?: adapter?.address ?: "n/a")})",
            )
            if (adapter != null) {
                appendLine("adapter_transport=${DiagnosticPrivacy.redact(adapter.transportId)}")
                appendLine("adapter_profile=${DiagnosticPrivacy.redact(adapter.profileId)} (${DiagnosticPrivacy.redact(adapter.profileName)})")
                appendLine("adapter_confidence=${DiagnosticPrivacy.redact(adapter.confidence)}")
                appendLine("adapter_capabilities=${adapter.capabilities.joinToString(",") { DiagnosticPrivacy.redact(it) }}")
                adapter.probe?.let { probe ->
                    appendLine("adapter_last_probe_stage=${DiagnosticPrivacy.redact(probe.stage)}")
                    appendLine("adapter_last_probe_success=${probe.success}")
                    appendLine("adapter_last_probe_action=${DiagnosticPrivacy.redact(probe.recommendedAction)}")
                    appendLine("adapter_last_probe_identity=${DiagnosticPrivacy.redact(probe.rawIdentity ?: "n/a")}")
                    appendLine("adapter_last_probe_technical=${DiagnosticPrivacy.redact(probe.technicalMessage ?: "n/a")}")
                }
            }
            appendLine("row_commands=${input.rowCommands.joinToString(",")}")
            appendLine("dtc_count=${input.dtcCodes.size}")
            // An empty list prints none instead of a blank value.
            appendLine("dtc_codes=${(input.dtcCodes.ifEmpty { listOf("none") }).joinToString(",")}")
            appendLine("live_values_count=${input.liveValues.size}")
            appendLine("missing_required_pids=${(missing.ifEmpty { listOf("none") }).joinToString(",")}")
            appendLine("sensor_capabilities:")
            // Sorting by command string makes the output order independent of the input map's
            // order; a null reason prints source_available.
            input.sensorCapabilities.toSortedMap().forEach { (command, capability) ->
                appendLine("  $command=${capability.noSupportedSourceReason ?: "source_available"}")
            }
            val computedBoost = deriveBoostVacuumKpa(input.liveValues)
            // A null boost result prints as --.
            appendLine("computed_boost_kpa=${computedBoost ?: "--"}")
            appendLine("oil_temp_value=${input.liveValues["015C"] ?: "N/A"}")
            appendLine("fuel_level_value=${input.liveValues["012F"] ?: "N/A"}")
            appendLine("live_values:")
            input.liveValues.toSortedMap().forEach { (command, value) ->
                appendLine("  $command=$value")
            }
        }
    }

    fun write(report: String): File {
        val directory = File(outputRoot, DiagnosticsDirectory)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Could not create diagnostics directory: ${directory.absolutePath}")
        }
        if (!directory.isDirectory) {
            throw IOException("Diagnostics output path is not a directory: ${directory.absolutePath}")
        }
        // The clock is read once, so every retry shares this timestamp and differs only by suffix.
        val timestamp = clockMillis()
        var suffix = 0
        while (true) {
            val fileName = if (suffix == 0) {
                "zenvolor-diagnostics-$timestamp.txt"
            } else {
                "zenvolor-diagnostics-$timestamp-$suffix.txt"
            }
            val target = File(directory, fileName)
            // createNewFile creates the file only if it is absent, so an existing report is never
            // overwritten; if zenvolor-diagnostics-1000.txt exists, the next try is
            // zenvolor-diagnostics-1000-1.txt.
            if (target.createNewFile()) {
                target.writeText(report)
                return target
            }
            suffix += 1
        }
    }

    private companion object {
        /**
         * Commands that compose checks for missing_required_pids; missing ones print in this
         * list's order.
         */
        val RequiredCommands: List<String> = listOf(
            "010C",
            "010D",
            "0105",
            "0110",
            "0111",
            "010B",
            "0133",
            "015C",
            "012F",
            "0142",
        )
        const val DiagnosticsDirectory: String = "diagnostics"
    }
}
