package zenvolor.bt

/**
 * Transports whose saved selection may be used directly from the selected candidate
 * even when no detected candidate matches it.
 */
private val DirectSavedIdentifierTransports = setOf("bluetooth", "wifi-tcp")

/**
 * Decides whether the app should automatically connect.
 *
 * Pure and side-effect free. A decision to connect requires ALL of:
 *  - the app is not in simulation mode;
 *  - auto-connect has not already run this launch;
 *  - the connection is [ConnectionState.Disconnected];
 *  - the saved selection resolves to an adapter candidate.
 */
fun shouldAutoConnect(
    savedSelection: SavedAdapterSelection?,
    detected: List<AdapterCandidate>,
    connectionState: ConnectionState,
    simulationEnabled: Boolean,
    hasAutoConnectedThisLaunch: Boolean,
    selectedCandidate: AdapterCandidate? = null
): Boolean {
    if (simulationEnabled) return false
    if (hasAutoConnectedThisLaunch) return false
    if (connectionState !is ConnectionState.Disconnected) return false
    // This uses the same resolution as autoConnectCandidate, so the decision and the chosen
    // candidate always agree.
    return autoConnectCandidate(savedSelection, detected, selectedCandidate) != null
}

fun autoConnectCandidate(
    savedSelection: SavedAdapterSelection?,
    detected: List<AdapterCandidate>,
    selectedCandidate: AdapterCandidate? = null
): AdapterCandidate? {
    // Without a saved selection, auto-connect never happens.
    val saved = savedSelection ?: return null
    // A detected match wins. The selected candidate is only a fallback, and only for transports in
    // DirectSavedIdentifierTransports.
    return detected.firstOrNull { it.matches(saved) }
        ?: selectedCandidate?.takeIf {
            it.matches(saved) && it.transportId in DirectSavedIdentifierTransports
        }
}

/**
 * Both transportId and identifier must be equal exactly, with no trimming or case folding.
 */
private fun AdapterCandidate.matches(selection: SavedAdapterSelection): Boolean =
    transportId == selection.transportId && identifier == selection.identifier
