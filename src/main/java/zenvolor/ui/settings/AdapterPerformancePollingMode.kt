/*
 * The two polling choices the dialog offers, the current one shown with a check.
 */
package zenvolor.ui.settings

enum class AdapterPerformancePollingMode { AUTOMATIC, CONSERVATIVE }
