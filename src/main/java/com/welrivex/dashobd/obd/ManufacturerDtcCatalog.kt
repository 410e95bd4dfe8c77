/*
 * Resolves manufacturer-specific diagnostic trouble codes to text through one object that holds
 * five fixed code-to-description maps and a lowercase make index that points several make names at
 * the same map. A lookup first cuts the code at the first hyphen and uppercases it. It then either
 * consults only the map of a recognized make or probes all five maps in the order Ford, GM,
 * Toyota, Honda, VW/Audi, where the first hit wins. The English result then passes through a
 * per-language overlay table keyed by English text. That table is shared mutable state, seeded
 * from bundledManufacturerDtcTranslations and replaceable one language at a time through
 * registerOverlay, and a missing overlay or key yields the English text. Two enumeration helpers
 * flatten the maps, one into a single code map and one into the set of distinct descriptions that
 * overlays must cover.
 */
package com.welrivex.dashobd.obd

import com.welrivex.dashobd.i18n.AppLanguage

/**
 * Manufacturer-specific OBD-II DTC descriptions.
 *
 * Coverage: Ford, GM (Chevrolet/Cadillac/Buick/GMC), Toyota/Lexus, Honda/Acura, VW/Audi
 */
object ManufacturerDtcCatalog {

    // ═══════════════════════════════════════════════
    //  FORD — P1xxx codes (most common)
    // ═══════════════════════════════════════════════

    private val fordCodes = mapOf(
        // Throttle & Sensors
        "P1000" to "OBD-II Monitor Testing Incomplete",
        "P1100" to "MAF Sensor Intermittent",
        "P1101" to "MAF Sensor Out of Self-Test Range",
        "P1120" to "Throttle Position Sensor Out of Range",
        "P1124" to "Throttle Position Sensor Out of Self-Test Range",
        "P1130" to "Lack of HO2S Switch — Sensor Indicates Lean (Bank 1 Sensor 1)",
        "P1131" to "Lack of HO2S Switch — Sensor Indicates Lean (Bank 1 Sensor 1)",
        "P1150" to "Lack of HO2S Switch — Sensor Indicates Lean (Bank 2 Sensor 1)",
        "P1151" to "Lack of HO2S Switch — Sensor Indicates Lean (Bank 2 Sensor 1)",
        // Fuel System
        "P1233" to "Fuel Pump Driver Module Off-Line",
        "P1234" to "Fuel Pump Driver Module Off-Line",
        "P1235" to "Fuel Pump Control Out of Range",
        "P1236" to "Fuel Pump Control Out of Range",
        // Electrical
        "P1246" to "Alternator Load Input Failed",
        "P1260" to "Theft Detected — Engine Disabled",
        // Limp mode / Performance
        "P1270" to "Engine RPM or Vehicle Speed Limiter Reached",
        // Ignition / EGR / EVAP
        "P1351" to "Ignition Diagnostic Monitor (IDM) Input Circuit Malfunction",
        "P1390" to "G-Sensor Circuit Low Input",
        "P1405" to "DPFE Sensor Upstream Hose Off or Plugged",
        "P1406" to "DPFE Sensor Downstream Hose Off or Plugged",
        "P1408" to "EGR Flow Out of Self-Test Range",
        "P1443" to "EVAP Control System — Vacuum System Purge Control Solenoid Valve",
        "P1450" to "Unable to Bleed Up Fuel Tank Vacuum",
        // A/C / Idle
        "P1460" to "Wide Open Throttle A/C Cut-Off Circuit Malfunction",
        "P1507" to "Idle Air Control Underspeed Error",
        // Misc / Comm
        "P1605" to "Powertrain Control Module — Keep-Alive Memory Test Failure",
        // Body / Other
        "B1200" to "Climate Control System Failure",
        "B1342" to "ECU Defective",
        // ABS (Ford brake systems)
        "C1145" to "Right Front ABS Wheel Speed Sensor Input Circuit Failure",
        "C1155" to "Left Front ABS Wheel Speed Sensor Input Circuit Failure",
        // CAN bus
        "U1900" to "CAN Communication Bus Fault — Receive Error"
    )

    // ═══════════════════════════════════════════════
    //  GM / CHEVROLET / GMC / CADILLAC — P0xxx / P1xxx
    // ═══════════════════════════════════════════════

    private val gmCodes = mapOf(
        // Misfire
        "P0300" to "Multiple Cylinder Misfire (includes Active Fuel Management faults)",
        // Variable Valve Timing
        "P1010" to "Variable Valve Timing — Control Solenoid Valve A",
        "P1031" to "HO2S Heater Current Monitor Control Circuit Sensors 1",
        "P1032" to "HO2S Heater Current Monitor Control Circuit Sensors 2",
        // Exhaust
        "P1133" to "HO2S Insufficient Switching Sensor 1",
        "P1134" to "HO2S Transition Time Ratio Sensor 1",
        "P1153" to "HO2S Insufficient Switching Sensor 2",
        "P1154" to "HO2S Transition Time Ratio Sensor 2",
        // Fuel / Air
        "P1174" to "Fuel Trim Cylinder Balance",
        "P1189" to "Engine Oil Pressure Switch Circuit",
        "P1191" to "Intake Air Duct Air Leak",
        // Cooling
        "P1258" to "Engine Coolant Overtemperature — Protection Mode Active",
        // Misfire / Secondary air / EVAP
        "P1380" to "Misfire Detected — Rough Road Data Not Available",
        "P1381" to "Misfire Detected — No Communication with Brake Control Module",
        "P1415" to "Secondary Air Injection System — Bank 1",
        "P1416" to "Secondary Air Injection System — Bank 2",
        "P1441" to "EVAP Control System Flow During Non-Purge",
        // Idle / Misc
        "P1508" to "Idle Air Control System — Low RPM",
        "P1509" to "Idle Air Control System — High RPM",
        "P1626" to "Theft Deterrent Fuel Enable Signal Lost",
        "P1630" to "Theft Deterrent Learn Mode Active",
        // Traction / Stability
        "P1689" to "Traction Control Delivered Torque Output Circuit",
        // Body / Chassis (GM B & C codes)
        "B1000" to "ECU Hardware Failure",
        "C0035" to "Left Front Wheel Speed Sensor Circuit",
        "C0040" to "Right Front Wheel Speed Sensor Circuit",
        // CAN
        "U0100" to "Lost Communication with ECM/PCM"
    )

    // ═══════════════════════════════════════════════
    //  TOYOTA — P1xxx codes
    // ═══════════════════════════════════════════════

    private val toyotaCodes = mapOf(
        // Air / Fuel
        "P1100" to "Barometric Pressure Sensor Circuit",
        "P1120" to "Accelerator Pedal Position Sensor Circuit",
        "P1121" to "Accelerator Pedal Position Sensor Range/Performance",
        "P1125" to "Throttle Control Motor Circuit",
        "P1126" to "Magnetic Clutch Circuit",
        "P1127" to "ETCS Actuator Power Source Circuit",
        "P1128" to "Throttle Control Motor Lock",
        "P1129" to "Electric Throttle Control System",
        "P1130" to "Air-Fuel Ratio Sensor Circuit Range/Performance (Bank 1 Sensor 1)",
        "P1133" to "Air-Fuel Ratio Sensor Response (Bank 1 Sensor 1)",
        "P1135" to "Air-Fuel Ratio Sensor Heater Circuit Response (Bank 1 Sensor 1)",
        "P1150" to "Air-Fuel Ratio Sensor Circuit Range/Performance (Bank 2 Sensor 1)",
        "P1153" to "Air-Fuel Ratio Sensor Response (Bank 2 Sensor 1)",
        "P1155" to "Air-Fuel Ratio Sensor Heater Circuit Response (Bank 2 Sensor 1)",
        // Ignition
        "P1300" to "Igniter Circuit Malfunction — No. 1",
        "P1305" to "Igniter Circuit Malfunction — No. 2",
        "P1310" to "Igniter Circuit Malfunction — No. 3",
        "P1315" to "Igniter Circuit Malfunction — No. 4",
        "P1320" to "Igniter Circuit Malfunction — No. 5",
        "P1325" to "Igniter Circuit Malfunction — No. 6",
        // Throttle / EGR
        "P1400" to "Sub-Throttle Position Sensor",
        "P1401" to "Sub-Throttle Position Sensor Range/Performance",
        "P1410" to "EGR Valve Position Sensor Circuit Malfunction",
        "P1411" to "EGR Valve Position Sensor Range/Performance",
        // Idling / Misc
        "P1600" to "ECM BATT Malfunction",
        "B1421" to "Solar Sensor Circuit",
        "C1201" to "Engine Control System Malfunction",
        "U0073" to "Control Module Communication Bus Off"
    )

    // ═══════════════════════════════════════════════
    //  HONDA — P1xxx codes
    // ═══════════════════════════════════════════════

    private val hondaCodes = mapOf(
        // Various sensors
        "P1106" to "Barometric Pressure Sensor Range/Performance Problem",
        "P1107" to "Barometric Pressure Sensor Low Voltage",
        "P1108" to "Barometric Pressure Sensor High Voltage",
        "P1121" to "Throttle Position Lower Than Expected",
        "P1122" to "Throttle Position Higher Than Expected",
        "P1128" to "Manifold Absolute Pressure Lower Than Expected",
        "P1129" to "Manifold Absolute Pressure Higher Than Expected",
        // AFR sensor codes
        "P1162" to "Air-Fuel Ratio Sensor (Sensor 1) Circuit Malfunction",
        "P1163" to "Air-Fuel Ratio Sensor (Sensor 1) Slow Response",
        "P1164" to "Air-Fuel Ratio Sensor (Sensor 1) Range/Performance",
        "P1165" to "Air-Fuel Ratio Sensor (Sensor 1) Range/Performance Problem",
        "P1166" to "Air-Fuel Ratio Sensor (Sensor 1) Heater Circuit Malfunction",
        "P1167" to "Air-Fuel Ratio Sensor (Sensor 1) Heater System",
        "P1168" to "Air-Fuel Ratio Sensor (Sensor 1) Label Signal Circuit Low",
        "P1169" to "Air-Fuel Ratio Sensor (Sensor 1) Label Signal Circuit High",
        // Throttle / Accelerator pedal
        "P1241" to "Throttle Valve Control Motor 1 Circuit Failure",
        "P1243" to "Throttle Valve Control Motor 2 Circuit Failure",
        "P1246" to "Accelerator Pedal Position (APP) Sensor 1 Circuit Failure",
        "P1247" to "Accelerator Pedal Position (APP) Sensor 2 Circuit Failure",
        "P1248" to "Accelerator Pedal Position (APP) Sensor 1 and 2 Correlation",
        // Ignition / Engine
        "P1253" to "VTEC System Malfunction",
        "P1257" to "VTEC System Malfunction",
        "P1259" to "VTEC System Malfunction",
        "P1297" to "Electrical Load Detector Circuit Low Voltage",
        "P1298" to "Electrical Load Detector Circuit High Voltage",
        "P1317" to "Injector Circuit Malfunction",
        "P1381" to "Misfire Detected with Low Fuel",
        "P1399" to "Random Misfire",
        // EVAP
        "P1456" to "EVAP Control System Leak Detected (Fuel Tank System)",
        "P1457" to "EVAP Control System Leak Detected (Control Canister System)",
        // Communication
        "U0401" to "Invalid Data Received from ECM/PCM"
    )

    // ═══════════════════════════════════════════════
    //  VW / AUDI — Various codes
    // ═══════════════════════════════════════════════

    private val vwAudiCodes = mapOf(
        // O2 sensor heaters
        "P1102" to "O2 Sensor Heating Circuit — Bank 1, Sensor 1 Short to B+",
        "P1105" to "O2 Sensor Heating Circuit — Bank 1, Sensor 2 Short to B+",
        "P1107" to "O2 Sensor Heating Circuit — Bank 2, Sensor 1 Short to B+",
        "P1110" to "O2 Sensor Heating Circuit — Bank 2, Sensor 2 Short to B+",
        // Fuel trim
        "P1127" to "Long Term Fuel Trim Multiplicative — Bank 2 System Too Rich",
        "P1128" to "Long Term Fuel Trim Multiplicative — Bank 1 System Too Lean",
        "P1129" to "Long Term Fuel Trim Multiplicative — Bank 2 System Too Lean",
        "P1130" to "Long Term Fuel Trim Additive — Bank 1 System Too Rich",
        "P1136" to "Long Term Fuel Trim Additive — Bank 1 System Too Lean",
        "P1137" to "Long Term Fuel Trim Additive — Bank 2 System Too Lean",
        "P1138" to "Long Term Fuel Trim Additive — Bank 2 System Too Rich",
        // O2 sensor control
        "P1176" to "O2 Correction Behind Catalyst — Bank 1 Limit Attained",
        "P1177" to "O2 Correction Behind Catalyst — Bank 2 Limit Attained",
        // Electrical / load
        "P1296" to "Cooling System Malfunction",
        "P1297" to "Connection Turbocharger — Map Sensor Short to Ground",
        "P1298" to "Electrical Load Detector — Implausible Signal",
        "P1300" to "Misfire Detected — Fuel Level Too Low",
        "P1302" to "Misfire Detected at Start",
        // Injection
        "P1326" to "Cylinder 1 Injector Circuit Electrical Malfunction",
        "P1327" to "Cylinder 2 Injector Circuit Electrical Malfunction",
        "P1328" to "Cylinder 3 Injector Circuit Electrical Malfunction",
        "P1329" to "Cylinder 4 Injector Circuit Electrical Malfunction",
        // Knock / Misc
        "P1386" to "Internal Control Module Knock Sensor Error",
        // Air / Secondary air
        "P1421" to "Secondary Air Injection System — Valve Circuit Short to Ground",
        "P1423" to "Secondary Air Injection System — High Flow",
        "P1425" to "Secondary Air Injection System — Valve Circuit Short to Ground (Bank 2)",
        // EVAP
        "P1441" to "EVAP Emission Control System — Leak Detected (Small Leak)",
        // Power supply / control module
        "P1602" to "Power Supply Low Voltage — ECU",
        "P1603" to "Internal Control Module Self-Check Failure",
        // Body / Electrical
        "B1021" to "Airbag — Driver Squib Circuit Fault",
        "C1110" to "ABS — Hydraulic Pump Motor Circuit Fault",
        // CAN bus
        "U0001" to "CAN Data Bus Fault"
    )

    // ═══════════════════════════════════════════════
    //  BUILD MAP
    // ═══════════════════════════════════════════════

    /** Map from make keywords to code maps */
    private val byMake: Map<String, Map<String, String>> = mapOf(
        "ford" to fordCodes,
        "gm" to gmCodes,
        "chevrolet" to gmCodes,
        "cadillac" to gmCodes,
        "buick" to gmCodes,
        "gmc" to gmCodes,
        "toyota" to toyotaCodes,
        "lexus" to toyotaCodes,
        "honda" to hondaCodes,
        "acura" to hondaCodes,
        "vw" to vwAudiCodes,
        "volkswagen" to vwAudiCodes,
        "audi" to vwAudiCodes
    )

    /** Per-language translation overlays for manufacturer descriptions, keyed by the
     *  English description. English is always the base. Seeded from the bundled
     *  translations; further languages can register via registerOverlay(). */
    private val overlays: MutableMap<AppLanguage, Map<String, String>> =
        bundledManufacturerDtcTranslations.toMutableMap()

    /** Register (or replace) a translation overlay for a language. Missing entries
     *  fall back to English. */
    fun registerOverlay(language: AppLanguage, translations: Map<String, String>) {
        // The whole overlay for the language is swapped out, not merged, so extending a bundled
        // overlay means passing the old entries plus the new ones. Because keys are English
        // descriptions, one entry covers every code and make sharing that text: "VTEC System
        // Malfunction" serves Honda P1253, P1257 and P1259 alike. An overlay registered for
        // AppLanguage.EN is stored but never read, since translated returns before consulting
        // overlays for English.
        overlays[language] = translations
    }

    /** Translate an English manufacturer description; falls back to English if no overlay or key. */
    private fun translated(text: String?, language: AppLanguage): String? {
        // A null input stays null, so a code that no map defines is still reported as unknown
        // after translation instead of becoming some text. English returns the catalog string as
        // is, without touching the overlay table.
        if (text == null || language == AppLanguage.EN) return text
        // Matching is by the exact English string, so a single changed character in a catalog
        // description stops its translation from being found. Either miss falls back to English: a
        // language whose overlay lacks "Igniter Circuit Malfunction — No. 1" gets that English
        // text back for Toyota P1300.
        return overlays[language]?.get(text) ?: text
    }

    /**
     * Look up a manufacturer-specific DTC description.
     *
     * @param dtcCode Normalized 5-char code (e.g. "P0300")
     * @param make    Vehicle make hint from VIN / user selection (optional)
     * @return Manufacturer-specific description, or null if not found
     */
    fun describe(dtcCode: String, make: String? = null, language: AppLanguage = AppLanguage.EN): String? {
        // substringBefore returns the whole string when there is no hyphen, so "p0300-1a" becomes
        // "P0300" and "P0300" stays as it is. Nothing trims whitespace, so callers must pass the
        // code without padding; " P0300" matches no key.
        val normalized = dtcCode.substringBefore('-').uppercase()

        // If make is specified and known, only the make-specific map is consulted
        if (make != null) {
            // Only the thirteen exact keys of byMake are recognized after lowercasing, so
            // "Chevrolet" and "CHEVROLET" both reach the GM map, while "Mercedes" or "Ford Motor"
            // miss here and drop through to the search across all maps.
            val makeMap = byMake[make.lowercase()]
            // A recognized make decides the meaning of shared codes: P1100 is "MAF Sensor
            // Intermittent" for "ford" but "Barometric Pressure Sensor Circuit" for "toyota".
            // Without a make, searchAll would return the Ford text because Ford is probed first.
            if (makeMap != null) {
                // This returns even when the make's map lacks the code, giving null with no
                // fallback to other makes: describe("P1253", "honda") finds the VTEC text, but
                // describe("P1253", "ford") is null although Honda defines it.
                return translated(makeMap[normalized], language)
            }
        }

        // Try all maps — useful if make detection is uncertain
        return translated(searchAll(normalized), language)
    }

    /**
     * Look up a description without a make hint, in English.
     */
    fun describe(dtcCode: String): String? = describe(dtcCode, null)

    /**
     * Look up all entries across all manufacturers.
     */
    fun allEntries(): Map<String, String> {
        // A new map is built on each call, so callers get their own copy, and changes to it do not
        // reach the catalog maps.
        val result = mutableMapOf<String, String>()
        // putAll lets later maps overwrite earlier ones on shared codes, which is the reverse of
        // the first-hit precedence in searchAll. P1130 appears in the Ford, Toyota and VW/Audi
        // maps, and here it ends with the VW/Audi text "Long Term Fuel Trim Additive — Bank 1
        // System Too Rich", while describe("P1130") with no make gives the Ford HO2S text.
        listOf(fordCodes, gmCodes, toyotaCodes, hondaCodes, vwAudiCodes).forEach { map ->
            result.putAll(map)
        }
        // Since shared codes collapse to one entry, the result has fewer entries than the five
        // maps hold together; P1100, P1120 and P1130 are among the codes that appear only once.
        return result
    }

    /**
     * Get all unique manufacturer catalog descriptions (for translation / auditing).
     */
    internal fun allDescriptions(): Set<String> = buildSet {
        // Texts, not codes, are collected, and buildSet drops repeats, so "Fuel Pump Driver Module
        // Off-Line" (Ford P1233 and P1234) and "VTEC System Malfunction" each appear once. This is
        // the full set of keys an overlay needs in order to translate every description, including
        // texts shadowed in allEntries by another make's entry for the same code.
        listOf(fordCodes, gmCodes, toyotaCodes, hondaCodes, vwAudiCodes).forEach { map ->
            addAll(map.values)
        }
    }

    /**
     * Search all maps if make is unknown.
     */
    private fun searchAll(code: String): String? =
        fordCodes[code]
            ?: gmCodes[code]
            ?: toyotaCodes[code]
            ?: hondaCodes[code]
            ?: vwAudiCodes[code]
}
