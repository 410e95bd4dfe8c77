/*
 * Vehicle kinds from cars and powersports to boats, RVs and trucks, with powertrain kinds such as
 * HYBRID mixed in.
 */
package zenvolor.domain

enum class VehicleCategory {
    PASSENGER_CAR,
    LIGHT_TRUCK,
    SUV,
    MOTORCYCLE,
    SCOOTER,
    MOPED,
    ATV,
    UTV,
    SIDE_BY_SIDE,
    SNOWMOBILE,
    PERSONAL_WATERCRAFT,
    BOAT,
    RV,
    MOTORHOME,
    MEDIUM_DUTY_TRUCK,
    HEAVY_DUTY_TRUCK,
    HYBRID,
    PLUG_IN_HYBRID,
    ELECTRIC_VEHICLE,
    UNKNOWN
}
