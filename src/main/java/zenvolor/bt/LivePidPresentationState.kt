/*
 * Keeps, for each command string, the last value it returned and how many attempts in a row
 * returned nothing, and turns each polling round into the map of values to display. Each round
 * goes through apply, and retainOnly, remove and clear trim the same map between rounds.
 */
package zenvolor.bt

import java.util.LinkedHashMap

internal class LivePidPresentationState(
    private val transientMissLimit: Int = 3
) {
    private data class Entry(
        val lastKnownValue: String,
        val transientMisses: Int = 0
    )

    /**
     * Insertion order carries into the returned maps, and replacing a value keeps the command's
     * position.
     */
    private val entries = LinkedHashMap<String, Entry>()

    fun snapshotEntries(): Map<String, PresentationEntrySnapshot> =
        entries.mapValues { (_, value) ->
            PresentationEntrySnapshot(
                lastKnownValue = value.lastKnownValue,
                transientMisses = value.transientMisses
            )
        }

    // Fresh values reset the miss count; attempted commands without a value count a miss,
    // and entries are hidden once they reach the miss limit.
    fun apply(
        attemptedCommands: Set<String>,
        freshValues: Map<String, String>,
        immediatelyUnavailable: Set<String> = emptySet()
    ): Map<String, String> {
        freshValues.forEach { (command, value) ->
            entries[command] = Entry(lastKnownValue = value, transientMisses = 0)
        }

        // A miss never creates an entry, so a command that has never had a value is skipped.
        attemptedCommands
            .asSequence()
            .filterNot { it in freshValues || it in immediatelyUnavailable }
            .forEach { command ->
                val previous = entries[command] ?: return@forEach
                entries[command] = previous.copy(transientMisses = previous.transientMisses + 1)
            }

        // This runs last, so an unavailable command is dropped at once, even if it got a fresh
        // value in this call.
        immediatelyUnavailable.forEach(entries::remove)

        // With a limit of 3, three misses hide an entry but keep it, so one fresh value shows it
        // again.
        return entries
            .filterValues { it.transientMisses < transientMissLimit }
            .mapValues { it.value.lastKnownValue }
    }

    fun retainOnly(commands: Set<String>) {
        entries.keys.retainAll(commands)
    }

    fun remove(commands: Set<String>) {
        entries.keys.removeAll(commands)
    }

    fun clear() {
        entries.clear()
    }
}
