/*
 * Names vehicle module groups for advanced scanning; the two _READABLE constants close the list
 * for hybrid/EV and the remaining modules.
 */
package zenvolor.domain

enum class AdvancedModuleCategory {
    ABS_BRAKE,
    TRANSMISSION_TCM,
    SRS_AIRBAG,
    BODY_CONTROL_BCM,
    CHASSIS_CONTROL,
    LIGHTING_LAMP_CONTROL,
    TPMS,
    POWER_STEERING_EPS,
    SUSPENSION_DAMPING,
    AWD_4WD_TRANSFER_CASE,
    HVAC_CLIMATE,
    INSTRUMENT_CLUSTER_IPC,
    DOOR_SEAT_COMFORT,
    HYBRID_EV_READABLE,
    OTHER_READABLE
}
