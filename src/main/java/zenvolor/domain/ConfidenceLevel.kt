/*
 * Rates how sure a SignalMapping is; kotlinx serializes each constant by its name.
 */
package zenvolor.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ConfidenceLevel { HIGH, MEDIUM, LOW, UNKNOWN }
