/*
 * Pairs a total scan budget with layer entries; reservedBudgetMs recomputes the sum of entry
 * reservations on each read.
 */
package com.welrivex.dashobd.layers

data class DiagnosticScanBlueprint(
    val totalBudgetMs: Long,
    val entries: List<DiagnosticLayerBlueprintEntry>,
) {
    val reservedBudgetMs: Long
        get() = entries.sumOf { it.reservedBudgetMs }
}
