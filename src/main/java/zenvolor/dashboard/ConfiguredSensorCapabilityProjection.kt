/*
 * Turns configured commands into a display capability map: commands outside the visible set are
 * dropped, repeats keep their first position, and each command is marked SourceAvailable when it
 * is in implementedSources, otherwise NoSupportedSource.
 */
package zenvolor.dashboard

import zenvolor.ui.state.ConfiguredSensorCapability

internal object ConfiguredSensorCapabilityProjection {
    fun project(
        configuredCommands: List<String>,
        visibleCommands: Set<String>,
        implementedSources: Set<String>,
    ): Map<String, ConfiguredSensorCapability> =
        configuredCommands
            .asSequence()
            .filter { command -> command in visibleCommands }
            .distinct()
            .associateWith { command ->
                if (command in implementedSources) {
                    ConfiguredSensorCapability.SourceAvailable
                } else {
                    ConfiguredSensorCapability.NoSupportedSource()
                }
            }
}
