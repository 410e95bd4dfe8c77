/*
 * Turns a diagnostic scan report into display state. Each layer result becomes a row with a
 * readable layer name, a short status phrase and its completed module ids, and the rows are joined
 * into a one-line summary. A warning is picked when any layer ended in a status other than
 * COMPLETED or NO_DATA. compactProvenance and compatibilityGuidance use the same private layer
 * naming and ordering tables, one to render a provenance line and the other to explain a single
 * layer status.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.layers.LayerOutcomeStatus

internal fun diagnosticScanPathUi(report: DiagnosticScanReport): DiagnosticScanPathUi {
    // Rows keep report order, and a module id that appears in several completed entries is listed
    // once.
    val layers = report.layerResults.map { result ->
        DiagnosticLayerUiState(
            id = result.layerId.value,
            label = layerLabel(result.layerId),
            status = result.status,
            statusLabel = layerStatusLabel(result.status),
            completedModuleIds = result.completedModules.map { it.moduleId }.distinct()
        )
    }
    val warningLayers = layers.filter { isWarning(it.status) }
    // The summary reads like "OBD-II complete · UDS timed out", with one label and status phrase
    // per layer.
    return DiagnosticScanPathUi(
        summary = layers.joinToString(" · ") { "${it.label} ${it.statusLabel}" },
        layers = layers,
        warning = when {
            warningLayers.isEmpty() -> null
            // When a warning layer still finished at least one module, the text says partial
            // results are shown; otherwise the generic wording is used.
            warningLayers.any { it.completedModuleIds.isNotEmpty() } ->
                "Partial results are shown. Some diagnostic layers did not finish."
            else -> "Some diagnostic layers were unavailable or did not finish."
        }
    )
}

/**
 * Duplicates are dropped and ids are sorted by layerOrder. Unknown ids all rank 100 and, because
 * sortedBy is stable, keep their input order after the known layers and are shown raw. For
 * example, ["bmw-dcan", "obd-ii", "bmw-dcan"] gives "OBD-II · BMW D-CAN".
 */
internal fun compactProvenance(layerIds: Collection<String>): String =
    layerIds.distinct().sortedBy(::layerOrder).joinToString(" · ") {
        layerLabel(DiagnosticLayerId(it))
    }

internal fun compatibilityGuidance(
    status: LayerOutcomeStatus,
    requiredCapability: String? = null
): CompatibilityGuidanceUi {
    // The fallback phrase is only used in the NETWORK_UNAVAILABLE message.
    val capability = requiredCapability ?: "the required diagnostic network route"
    // Statuses with no case of their own, such as TRANSPORT_LOST, get the generic text with the
    // lowercased enum name, for example "Layer outcome: transport_lost."
    return when (status) {
        LayerOutcomeStatus.NETWORK_UNAVAILABLE -> CompatibilityGuidanceUi(
            "The connected adapter cannot reach this module network. Use a recommended adapter with $capability.",
            "The requested transport route was unavailable from the observed adapter capabilities."
        )
        LayerOutcomeStatus.INTEGRATION_DATA_MISSING -> CompatibilityGuidanceUi(
            "Verified integration data is not available for this diagnostic route yet.",
            "No verified catalog address or route evidence was available; no speculative request was sent."
        )
        LayerOutcomeStatus.WRONG_RESPONDER -> CompatibilityGuidanceUi(
            "A response arrived from a different module and was not accepted.",
            "An unexpected address responded to a physically addressed request."
        )
        LayerOutcomeStatus.UNVERIFIED_RESPONDER -> CompatibilityGuidanceUi(
            "A response arrived, but ZenvoLor could not safely attribute it to this module.",
            "The response source address could not be verified, so no faults were accepted."
        )
        LayerOutcomeStatus.MANUAL_SWITCH_UNVERIFIED -> CompatibilityGuidanceUi(
            "ZenvoLor could not verify the adapter's manual network selection.",
            "The requested switch position could not be verified against a known-safe responder."
        )
        LayerOutcomeStatus.LAYER_TIMEOUT -> CompatibilityGuidanceUi(
            "This diagnostic layer timed out; completed module results are still shown.",
            "The layer deadline expired before all planned modules completed."
        )
        LayerOutcomeStatus.ABORTED_SCAN_DEADLINE -> CompatibilityGuidanceUi(
            "The total scan deadline expired; completed module results are still shown.",
            "The scan budget ended during this layer. Later layers were not attempted."
        )
        else -> CompatibilityGuidanceUi(
            "This diagnostic layer did not complete.",
            "Layer outcome: ${status.name.lowercase()}."
        )
    }
}

/**
 * Ids outside the four known layers are shown as their raw value.
 */
private fun layerLabel(id: DiagnosticLayerId): String = when (id.value) {
    "obd-ii" -> "OBD-II"
    "uds-addressed" -> "UDS"
    "ford-can" -> "Ford CAN"
    "bmw-dcan" -> "BMW D-CAN"
    else -> id.value
}

private fun layerOrder(id: String): Int = when (id) {
    "obd-ii" -> 0
    "uds-addressed" -> 1
    "ford-can" -> 2
    "bmw-dcan" -> 3
    else -> 100
}

/**
 * With no else branch this when must name every status, so a new LayerOutcomeStatus needs a phrase
 * here before it compiles.
 */
private fun layerStatusLabel(status: LayerOutcomeStatus): String = when (status) {
    LayerOutcomeStatus.COMPLETED -> "complete"
    LayerOutcomeStatus.NO_DATA -> "no data"
    LayerOutcomeStatus.CANCELLED -> "cancelled"
    LayerOutcomeStatus.NETWORK_UNAVAILABLE,
    LayerOutcomeStatus.INTEGRATION_DATA_MISSING,
    LayerOutcomeStatus.UNSUPPORTED -> "unavailable"
    LayerOutcomeStatus.MANUAL_SWITCH_UNVERIFIED -> "switch unverified"
    LayerOutcomeStatus.TRANSPORT_LOST -> "connection lost"
    LayerOutcomeStatus.WRONG_RESPONDER -> "wrong responder"
    LayerOutcomeStatus.UNVERIFIED_RESPONDER -> "responder unverified"
    LayerOutcomeStatus.RESTORATION_FAILED -> "route restore failed"
    LayerOutcomeStatus.NEGATIVE_RESPONSE -> "request refused"
    LayerOutcomeStatus.LAYER_TIMEOUT -> "timed out"
    LayerOutcomeStatus.ABORTED_SCAN_DEADLINE -> "deadline exceeded"
    LayerOutcomeStatus.NOT_ATTEMPTED -> "not attempted"
    LayerOutcomeStatus.PARSE_FAILURE -> "parse failed"
    LayerOutcomeStatus.UNKNOWN -> "unknown"
}

/**
 * CANCELLED, NOT_ATTEMPTED and every failure count as warnings; only COMPLETED and NO_DATA do not.
 */
private fun isWarning(status: LayerOutcomeStatus): Boolean =
    status !in setOf(LayerOutcomeStatus.COMPLETED, LayerOutcomeStatus.NO_DATA)
