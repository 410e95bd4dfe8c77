/*
 * Declares the built-in adapter profiles and resolves a device name or stored id to one of them.
 * Name lookups walk the all list in order and stop at the first profile whose aliases score
 * anything but UNKNOWN, falling back to genericElm327. confidenceFor and capabilitiesForName build
 * on matchName, rescoring the name against the chosen profile. Several profiles share one list of
 * BLE hints, whose short UUIDs are expanded by shortUuid.
 */
package zenvolor.bt

import java.util.Locale
import java.util.UUID

/**
 * Fixed registry of adapter profiles. genericElm327 is the fallback for any unknown id or
 * unmatched name.
 */
object AdapterProfiles {
    /**
     * Has no aliases, so matchName never selects it; byId with its id does.
     */
    val BmwKDcanCable = AdapterProfile(
        id = "bmw-kdcan-cable",
        displayName = "BMW K+D-CAN Cable",
        aliases = emptyList(),
        families = setOf(AdapterTransportFamily.USB_SERIAL),
        initStrategy = AdapterInitStrategy.BMW_CABLE,
        usbBaudRates = listOf(115200),
        capabilities = setOf(AdapterCapability.DCAN_NATIVE, AdapterCapability.USB_SERIAL),
        userNote = "BMW-only. Live data comes from BMW module jobs, not generic OBD-II.",
    )

    /**
     * Shared by every BLE-family profile except ProprietaryUnsupported; it must stay declared
     * above them, since object properties initialise in declaration order.
     */
    private val cloneBleHints = listOf(
        BleGattHint(shortUuid("FFF0"), shortUuid("FFF1"), shortUuid("FFF2")),
        BleGattHint(shortUuid("FFE0"), shortUuid("FFE1"), shortUuid("FFE1")),
        BleGattHint(
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
        ),
    )

    /**
     * Its aliases include short generic words such as "Mechanic", so any name containing them
     * scores at least MEDIUM here; since it sits last in all, these only decide names that no
     * earlier profile claimed.
     */
    val genericElm327 = AdapterProfile(
        id = "elm327-generic",
        displayName = "ELM327 Compatible",
        aliases = listOf("OBDII", "OBD2", "ELM327", "V-LINK", "VLINK", "WIFI_OBDII", "Micro Mechanic", "Mechanic"),
        families = setOf(
            AdapterTransportFamily.BLUETOOTH_SPP,
            AdapterTransportFamily.BLUETOOTH_LE,
            AdapterTransportFamily.WIFI_TCP,
            AdapterTransportFamily.USB_SERIAL,
        ),
        initStrategy = AdapterInitStrategy.ELM327_TOLERANT,
        knownWifiEndpoints = listOf(
            "192.168.0.10:35000",
            "192.168.0.11:35000",
            "192.168.4.1:35000",
            "192.168.4.1:3333",
            "192.168.0.10:23",
            "192.168.1.10:35000",
        ),
        bleGattHints = cloneBleHints,
        capabilities = setOf(
            AdapterCapability.ELM327_COMMANDS,
            AdapterCapability.BLUETOOTH_SPP,
            AdapterCapability.BLUETOOTH_LE,
            AdapterCapability.WIFI_TCP,
            AdapterCapability.USB_SERIAL,
        ),
    )

    /**
     * Keeps the same baud rates as the default but moves 115200 to the front of the list.
     */
    val ObdLink = AdapterProfile(
        id = "obdlink-stn",
        displayName = "OBDLink / STN",
        aliases = listOf("OBDLink", "OBDLink LX", "OBDLink MX", "OBDLink MX+", "OBDLink CX"),
        families = setOf(
            AdapterTransportFamily.BLUETOOTH_SPP,
            AdapterTransportFamily.BLUETOOTH_LE,
            AdapterTransportFamily.USB_SERIAL,
        ),
        initStrategy = AdapterInitStrategy.STN_COMPATIBLE,
        bleGattHints = cloneBleHints,
        usbBaudRates = listOf(115200, 38400, 9600, 57600),
        capabilities = setOf(
            AdapterCapability.ELM327_COMMANDS,
            AdapterCapability.STN_COMMANDS,
            AdapterCapability.BLUETOOTH_SPP,
            AdapterCapability.BLUETOOTH_LE,
            AdapterCapability.USB_SERIAL,
        ),
        userNote = "Advanced Ford/GM networks may need manufacturer-specific PID work later.",
    )

    /**
     * "OBDCheck BLE+" equals one alias exactly and scores HIGH; the shorter "OBDCheck" alias alone
     * would already give MEDIUM.
     */
    val Veepeak = AdapterProfile(
        id = "veepeak",
        displayName = "Veepeak",
        aliases = listOf("VEEPEAK", "OBDCheck", "OBDCheck BLE", "OBDCheck BLE+"),
        families = setOf(AdapterTransportFamily.BLUETOOTH_LE),
        initStrategy = AdapterInitStrategy.ELM327_TOLERANT,
        bleGattHints = cloneBleHints,
        capabilities = setOf(
            AdapterCapability.ELM327_COMMANDS,
            AdapterCapability.BLUETOOTH_SPP,
            AdapterCapability.BLUETOOTH_LE,
        ),
    )

    /**
     * Reuses genericElm327's endpoint list, so genericElm327 must stay declared above this
     * property or the list is read before it is set.
     */
    val Vgate = AdapterProfile(
        id = "vgate",
        displayName = "Vgate / VLink",
        aliases = listOf("VGATE", "V-LINK", "VLINK", "iCar", "Android-Vlink"),
        families = setOf(
            AdapterTransportFamily.BLUETOOTH_SPP,
            AdapterTransportFamily.BLUETOOTH_LE,
            AdapterTransportFamily.WIFI_TCP,
        ),
        initStrategy = AdapterInitStrategy.ELM327_TOLERANT,
        knownWifiEndpoints = genericElm327.knownWifiEndpoints,
        bleGattHints = cloneBleHints,
        capabilities = setOf(
            AdapterCapability.ELM327_COMMANDS,
            AdapterCapability.BLUETOOTH_SPP,
            AdapterCapability.BLUETOOTH_LE,
            AdapterCapability.WIFI_TCP,
        ),
    )

    val Carista = AdapterProfile(
        id = "carista",
        displayName = "Carista",
        aliases = listOf("Carista"),
        families = setOf(AdapterTransportFamily.BLUETOOTH_LE),
        initStrategy = AdapterInitStrategy.ELM327_TOLERANT,
        bleGattHints = cloneBleHints,
        capabilities = setOf(AdapterCapability.ELM327_COMMANDS, AdapterCapability.BLUETOOTH_LE),
    )

    /**
     * A name such as "FIXD Sensor" contains the alias "fixd" and resolves here with MEDIUM
     * confidence, reaching the UNSUPPORTED_PROPRIETARY init strategy rather than the generic
     * fallback.
     */
    val ProprietaryUnsupported = AdapterProfile(
        id = "proprietary-unsupported",
        displayName = "Proprietary Adapter",
        aliases = listOf("FIXD", "BlueDriver", "Carly", "Mucar", "ThinkDiag"),
        families = setOf(AdapterTransportFamily.BLUETOOTH_LE),
        initStrategy = AdapterInitStrategy.UNSUPPORTED_PROPRIETARY,
        capabilities = setOf(AdapterCapability.PROPRIETARY_ONLY),
        userNote = "This device usually needs its vendor app/API and may not expose ELM327-compatible live polling.",
    )

    // Generic ELM327 comes last so that specific profiles win when matching by name.
    val all: List<AdapterProfile> = listOf(
        BmwKDcanCable,
        ObdLink,
        Veepeak,
        Vgate,
        Carista,
        ProprietaryUnsupported,
        genericElm327,
    )

    /**
     * A null or unknown id falls back to genericElm327 rather than failing.
     */
    fun byId(id: String?): AdapterProfile = all.firstOrNull { it.id == id } ?: genericElm327

    /**
     * The first profile in all with any alias hit wins, even a MEDIUM one, so list order settles
     * overlaps: "V-LINK" resolves to Vgate, not genericElm327.
     */
    fun matchName(name: String?): AdapterProfile {
        // Null, empty and whitespace-only names all skip scoring and return the fallback.
        val clean = name?.takeIf { it.isNotBlank() } ?: return genericElm327
        // Example: "my vlink" fails BmwKDcanCable, ObdLink and Veepeak, then contains Vgate's
        // "vlink" alias and returns Vgate.
        return all.firstOrNull { it.scoreName(clean) != AdapterConfidence.UNKNOWN } ?: genericElm327
    }

    fun confidenceFor(name: String?): AdapterConfidence {
        // Blank or null names short-circuit to UNKNOWN without calling matchName.
        val clean = name?.takeIf { it.isNotBlank() } ?: return AdapterConfidence.UNKNOWN
        // Rescoring against the chosen profile keeps confidence consistent with matchName. An
        // unmatched name also scores UNKNOWN against the fallback, since it already failed
        // genericElm327's aliases.
        return matchName(clean).scoreName(clean)
    }

    fun capabilitiesForName(name: String?): Set<AdapterCapability> {
        // An unmatched name therefore gets an empty set rather than genericElm327's capabilities,
        // even though matchName would return that profile; the name is matched twice, once inside
        // confidenceFor and again below.
        if (confidenceFor(name) == AdapterConfidence.UNKNOWN) return emptySet()
        return matchName(name).capabilities
    }

    /**
     * Expands a 16-bit Bluetooth assigned number into the Bluetooth base UUID, lowercasing it:
     * "FFF0" becomes 0000fff0-0000-1000-8000-00805f9b34fb. The input is expected to be four hex
     * digits.
     */
    fun shortUuid(value: String): UUID =
        UUID.fromString("0000${value.lowercase(Locale.US)}-0000-1000-8000-00805f9b34fb")
}
