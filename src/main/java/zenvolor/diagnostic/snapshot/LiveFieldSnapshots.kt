/*
 * Builds one snapshot per distinct command named in any input, in sorted command order. Freshness
 * and support state come from which maps and sets hold the command, and an absent miss count
 * becomes 0.
 */
@file:JvmName("LiveFieldSnapshotKt")

package zenvolor.diagnostic.snapshot

fun buildLiveFieldSnapshots(
    attemptedCommands: Set<String>,
    freshValues: Map<String, String>,
    presentedValues: Map<String, String>,
    confirmedUnsupportedCommands: Set<String>,
    missCounts: Map<String, Int>,
): List<LiveFieldSnapshot> =
    (attemptedCommands + freshValues.keys + presentedValues.keys + confirmedUnsupportedCommands + missCounts.keys)
        .toSortedSet()
        .map { command ->
            val observed = freshValues[command]
            val presented = presentedValues[command]
            LiveFieldSnapshot(
                command = command,
                observedValue = observed,
                presentedValue = presented,
                freshness = when {
                    // Observed beats presented: a command with both values is FRESH, and one with
                    // only a presented value is CARRIED.
                    observed != null -> LiveFieldFreshness.FRESH
                    presented != null -> LiveFieldFreshness.CARRIED
                    else -> LiveFieldFreshness.UNAVAILABLE
                },
                missCount = missCounts[command] ?: 0,
                supportState = when {
                    // Checked first, so confirmed-unsupported wins even over a fresh value; an
                    // attempted command lacking one is TRANSIENTLY_MISSING.
                    command in confirmedUnsupportedCommands -> LiveFieldSupportState.CONFIRMED_UNSUPPORTED
                    command in attemptedCommands && observed == null -> LiveFieldSupportState.TRANSIENTLY_MISSING
                    else -> LiveFieldSupportState.SUPPORTED
                },
            )
        }
