package zenvolor.diagnostic

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant changes serialized output.
 */
@Serializable
/** Why an evidence layer is absent. */
public enum class LayeredAbsenceReason {
    ADAPTER_ROUTE_UNAVAILABLE,
    VEHICLE_NO_RESPONSE,
    INTEGRATION_DATA_MISSING,
    MANUAL_SWITCH_UNVERIFIED,
}
