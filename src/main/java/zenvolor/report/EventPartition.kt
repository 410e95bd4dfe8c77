/*
 * Holds diagnostic events split into current and historical lists.
 */
package zenvolor.report

internal data class EventPartition(
    val current: List<DiagnosticEventRecord>,
    val historical: List<DiagnosticEventRecord>,
)
