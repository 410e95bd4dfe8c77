/*
 * Describes a monitor value: its unit, signedness, scale factor and offset, and whether its
 * minimum and maximum are inclusive.
 */
package zenvolor.obd

data class SaeMonitorDefinition(
    val name: String,
    val unit: String,
    val signed: Boolean,
    val factor: Double,
    val offset: Double = 0.0,
    val minimumInclusive: Boolean = true,
    val maximumInclusive: Boolean = true,
)
