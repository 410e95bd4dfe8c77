/*
 * Serializable fault kinds; ACQUISITION_WATCHDOG is the only one defined.
 */
package zenvolor.obd

import kotlinx.serialization.Serializable

@Serializable
enum class PidAcquisitionFaultType {
    ACQUISITION_WATCHDOG
}
