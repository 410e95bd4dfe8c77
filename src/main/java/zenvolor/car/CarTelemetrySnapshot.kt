/*
 * Display-ready text for the car screen: status, detail line, reading rows and a diagnostics
 * summary.
 */
package zenvolor.car

internal data class CarTelemetrySnapshot(
    val status: String,
    val primary: String,
    val summaryRows: List<Pair<String, String>>,
    val dtcSummary: String,
)
