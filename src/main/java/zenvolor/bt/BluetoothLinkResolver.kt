/*
 * Pure helpers that plan, merge and summarise Bluetooth connection attempts. One turns a
 * discovered link and an override into the ordered link types to try. One collapses duplicate
 * discoveries by identifier. One condenses the recorded per-link failures into a single
 * ProbeResult. They keep no state, so they can be called in any order.
 */
package zenvolor.bt

/**
 * Order in which link types are attempted. Honours the override, else the
 * preference is the discovered link (CLASSIC before LE for DUAL/UNKNOWN).
 */
fun resolveBluetoothLinkOrder(link: BluetoothLink, override: BluetoothLinkOverride): List<BluetoothLink> =
    when (override) {
        BluetoothLinkOverride.FORCE_CLASSIC -> listOf(BluetoothLink.CLASSIC)
        BluetoothLinkOverride.FORCE_LE -> listOf(BluetoothLink.LE)
        BluetoothLinkOverride.AUTO -> when (link) {
            BluetoothLink.CLASSIC -> listOf(BluetoothLink.CLASSIC)
            BluetoothLink.LE -> listOf(BluetoothLink.LE)
            // DUAL and UNKNOWN both produce two attempts with Classic first, so a caller walking
            // this list tries at most two links.
            BluetoothLink.DUAL -> listOf(BluetoothLink.CLASSIC, BluetoothLink.LE)
            BluetoothLink.UNKNOWN -> listOf(BluetoothLink.CLASSIC, BluetoothLink.LE)
        }
    }

/** Merge candidates sharing an identifier, keeping the one whose confidence ranks first. */
fun dedupeBluetoothCandidates(candidates: List<AdapterCandidate>): List<AdapterCandidate> {
    // LinkedHashMap keeps first-seen order, so each identifier stays where it first appeared even
    // when a later duplicate wins the merge.
    val byId = LinkedHashMap<String, AdapterCandidate>()
    for (c in candidates) {
        val existing = byId[c.identifier]
        // Merging folds left: a third duplicate is merged against the result of the first two.
        byId[c.identifier] = if (existing == null) c else mergeBluetoothCandidates(existing, c)
    }
    return byId.values.toList()
}

private fun mergeBluetoothCandidates(a: AdapterCandidate, b: AdapterCandidate): AdapterCandidate {
    // A lower ordinal ranks first, so the enum's declaration order defines ranking; on a tie the
    // earlier candidate wins.
    val winner = if (a.confidence.ordinal <= b.confidence.ordinal) a else b
    // The link is chosen apart from the winner: if b wins but has UNKNOWN and a has CLASSIC, the
    // result is b with CLASSIC.
    val link = listOf(a.bluetoothLink, b.bluetoothLink).firstOrNull { it != BluetoothLink.UNKNOWN }
        ?: BluetoothLink.UNKNOWN
    return winner.copy(bluetoothLink = link)
}

/**
 * Build a failure [ProbeResult] summarising every link attempt with its stage
 * and detail.
 */
fun consolidateBluetoothFailure(
    tried: List<BluetoothLink>,
    failures: List<BluetoothLinkFailure>,
): ProbeResult {
    val triedNames = tried.map { linkDisplayName(it) }
    // For example, [CLASSIC, LE] gives "Bluetooth Classic and BLE", and three links give
    // "Bluetooth A, B and C".
    val triedPhrase = when {
        triedNames.isEmpty() -> "Bluetooth"
        triedNames.size == 1 -> "Bluetooth ${triedNames[0]}"
        else -> "Bluetooth " + triedNames.dropLast(1).joinToString(", ") + " and " + triedNames.last()
    }
    // Any INIT failure sets the stage even if it was not the first failure.
    val initFailure = failures.any { it.stage == ProbeStage.INIT }
    val stage = when {
        initFailure -> ProbeStage.INIT
        else -> failures.firstOrNull()?.stage ?: ProbeStage.SOCKET
    }
    val message = if (initFailure) {
        "Tried $triedPhrase — ${if (triedNames.size > 1) "neither answered" else "it did not answer"} ELM327 commands. " +
            "Check adapter power and pairing, then tap RETRY."
    } else {
        "Tried $triedPhrase but could not open a usable Bluetooth channel. " +
            "Check adapter power, pairing, and distance, then tap RETRY."
    }
    // Each failure yields an entry such as "Classic SOCKET: timeout", joined with "; ".
    val detail = failures.joinToString("; ") { "${linkDisplayName(it.link)} ${it.stage}: ${it.detail}" }
    return ProbeResult.failure(
        stage,
        message,
        detail.ifEmpty { "no link attempt succeeded" },
        recommendedAction = ProbeRecommendedAction.CHECK_POWER,
    )
}

/**
 * DUAL and UNKNOWN fall back to the enum name.
 */
private fun linkDisplayName(link: BluetoothLink): String = when (link) {
    BluetoothLink.CLASSIC -> "Classic"
    BluetoothLink.LE -> "BLE"
    else -> link.name
}
