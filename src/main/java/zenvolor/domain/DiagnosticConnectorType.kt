/*
 * Connector kinds a vehicle may expose: the 16-pin OBD port, motorcycle plugs by pin count,
 * J1939/J1708 truck ports, DoIP, J2534 and UNKNOWN.
 */
package zenvolor.domain

enum class DiagnosticConnectorType {
    OBD_16_PIN,
    MOTORCYCLE_ISO_19689_6_PIN,
    MOTORCYCLE_BRAND_3_PIN,
    MOTORCYCLE_BRAND_4_PIN,
    MOTORCYCLE_BRAND_6_PIN,
    MOTORCYCLE_BRAND_8_PIN,
    MOTORCYCLE_BRAND_10_PIN,
    J1939_9_PIN_GREEN,
    J1939_9_PIN_BLACK,
    J1708_6_PIN,
    DOIP_ETHERNET,
    J2534_PASS_THROUGH,
    MANUFACTURER_SPECIFIC,
    UNKNOWN
}
