/*
 * Value holder grouping a sensor's name, command and unit strings; equality compares all three.
 */
package zenvolor.ui.settings

data class SensorOption(
    val name: String,
    val command: String,
    val unit: String
)
