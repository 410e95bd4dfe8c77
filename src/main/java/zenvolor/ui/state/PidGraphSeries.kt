/*
 * Keeps a rolling graph series: each text reading is parsed and appended, and only the newest
 * maxPoints survive.
 */
package zenvolor.ui.state

const val PidGraphMaxPoints = 40

const val PidGraphErrorBaseline = 0f

fun appendGraphSample(
    prior: List<PidGraphPoint>,
    rawValue: String,
    maxPoints: Int = PidGraphMaxPoints
): List<PidGraphPoint> {
    // Text that is not a float, such as "N/A", becomes an error point at the 0f baseline.
    val point = rawValue.toFloatOrNull()?.let { numeric ->
        PidGraphPoint(value = numeric, isError = false)
    } ?: PidGraphPoint(value = PidGraphErrorBaseline, isError = true)
    // With 40 prior points, the new one makes 41, and takeLast keeps the newest 40.
    return (prior + point).takeLast(maxPoints)
}
