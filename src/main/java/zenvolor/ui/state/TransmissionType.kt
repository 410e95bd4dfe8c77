/*
 * Manual or automatic transmission, each with a label for display.
 */
package zenvolor.ui.state

enum class TransmissionType(val label: String) { AUTO("Auto"), MANUAL("Manual") }
