package com.welrivex.dashobd.vehicle

import com.welrivex.dashobd.vehicle.ModelYearResolution.Basis
import java.util.Locale

/** Pure-function VIN decoding. No network, no state — unit-testable. */
object VinDecoder {

    /**
     * Decode a 17-char VIN into the fields the app can use.
     *
     * Returns null only if the VIN isn't exactly 17 chars long. A VIN with
     * an ambiguous year character still returns a VinInfo (with the other fields
     * intact) — only [VinInfo.modelYear] stays null.
     *
     * @param currentYear when present, is the last model year considered when
     *   enumerating the candidates for the year char (defaults to 2039).
     */
    fun decode(vin: String, currentYear: Int? = null): VinInfo? {
        // Only the length is checked here. A bad year character still yields a VinInfo, carrying
        // an Invalid resolution rather than null.
        if (vin.length != 17) return null
        val wmi = vin.substring(0, 3)
        val yearChar = vin[9]
        val plantChar = vin[10]
        // A currentYear below 1980 makes the domain empty, so every valid code gets an empty
        // candidate set.
        val maxYear = currentYear ?: 2039
        val modelYearResolution =
            resolveModelYear(code = yearChar, domain = 1980..maxYear)
        return VinInfo(
            vin = vin,
            modelYearResolution = modelYearResolution,
            make = makeFromWmi(wmi),
            plant = plantChar.toString(),
            wmi = wmi
        )
    }

    /**
     * VIN position 10 (zero-indexed 9) encodes the model year using a 30-year
     * cycle. Returns a year only if the code resolves to a single year within
     * 1980..[currentYear] (or 1980..2039 when caller doesn't supply).
     */
    @Deprecated("Use resolveModelYear so repeating codes remain ambiguous")
    fun yearCharToYear(c: Char, currentYear: Int? = null): Int? {
        val maxYear = currentYear ?: 2039
        return enumerateModelYearCycles(c, 1980..maxYear)?.singleOrNull()
    }

    /**
     * Resolve a VIN code without treating a repeating 30-year cycle as exact.
     * An explicit hint or an authoritative decoder year wins when it matches
     * one of the candidates; the two disagreeing is a conflict. Otherwise the
     * position-seven rule can narrow the candidates when it applies.
     */
    fun resolveModelYear(
        code: Char,
        domain: IntRange = 1980..2039,
        explicitHint: Int? = null,
        authoritativeDecoderYear: Int? = null,
        positionSeven: Char? = null,
        positionSevenRuleApplies: Boolean = false,
    ): ModelYearResolution {
        // Invalid is returned before any evidence is weighed, so an unknown code is never reported
        // as a Conflict.
        val candidates = enumerateModelYearCycles(code, domain)
            ?: return ModelYearResolution.Invalid(code)
        // This runs before either piece of evidence is used, so a hint can never silently override
        // a disagreeing decoder year.
        if (
            explicitHint != null &&
            authoritativeDecoderYear != null &&
            explicitHint != authoritativeDecoderYear
        ) {
            return ModelYearResolution.Conflict(
                code = code,
                evidence = setOf(explicitHint, authoritativeDecoderYear),
                reason = "explicit and authoritative decoder model-year evidence disagree",
            )
        }
        // When both are given and equal, the result carries the ExplicitHint basis.
        explicitHint?.let { return resolveEvidence(candidates, code, it, Basis.ExplicitHint) }
        authoritativeDecoderYear?.let {
            return resolveEvidence(candidates, code, it, Basis.AuthoritativeDecoder)
        }
        if (positionSevenRuleApplies && positionSeven != null) {
            // A digit in position seven selects 1980..2009 and any other character selects
            // 2010..2039. For code 'A' over 1980..2039, digit '5' picks 1980 and letter 'K' picks
            // 2010.
            val preferredCenturyRange = if (positionSeven.isDigit()) 1980..2009 else 2010..2039
            val inferredCandidates = candidates.filter { it in preferredCenturyRange }
            // Zero or several matches fall back to the full candidate set, not the filtered one.
            return if (inferredCandidates.size == 1) {
                ModelYearResolution.Resolved(
                    inferredCandidates.single(),
                    Basis.UsLightVehiclePositionSeven,
                )
            } else {
                ModelYearResolution.Ambiguous(code = code, candidates = candidates)
            }
        }
        return ModelYearResolution.Ambiguous(code = code, candidates = candidates)
    }

    private fun resolveEvidence(
        candidates: Set<Int>,
        rawCode: Char,
        year: Int,
        basis: Basis,
    ): ModelYearResolution =
        if (year in candidates) ModelYearResolution.Resolved(year, basis)
        else ModelYearResolution.Conflict(
            code = rawCode,
            evidence = setOf(year),
            reason = when (basis) {
                // The when must stay exhaustive over Basis, so a new Basis needs a reason here.
                Basis.ExplicitHint -> "explicit model-year hint does not match the VIN code"
                Basis.AuthoritativeDecoder -> "authoritative decoder year does not match the VIN code"
                Basis.UsLightVehiclePositionSeven -> "position-seven evidence does not match the VIN code"
            },
        )

    /**
     * Enumerate every supported calendar year represented by a VIN model-year
     * code, constrained to an explicit local domain. Returns null for a char
     * that is not a model-year code.
     */
    fun enumerateModelYearCycles(c: Char, domain: IntRange): Set<Int>? {
        val earlyLetters = mapOf(
            'A' to 0, 'B' to 1, 'C' to 2, 'D' to 3, 'E' to 4, 'F' to 5,
            'G' to 6, 'H' to 7, 'J' to 8, 'K' to 9, 'L' to 10, 'M' to 11,
            'N' to 12, 'P' to 13, 'R' to 14, 'S' to 15, 'T' to 16, 'V' to 17,
            'W' to 18, 'X' to 19, 'Y' to 20
        )
        val digitsAndLetters = mapOf(
            '1' to 21, '2' to 22, '3' to 23, '4' to 24, '5' to 25, '6' to 26,
            '7' to 27, '8' to 28, '9' to 29
        )
        // Characters in neither map return null, e.g. I, O, Q, U, Z and 0. Lookup is
        // case-insensitive.
        val offset = earlyLetters[c.uppercaseChar()]
            ?: digitsAndLetters[c.uppercaseChar()]
            ?: return null
        // Each code repeats every 30 years. 'A' (offset 0) gives 1980, 2010, 2040…, and 1980..2039
        // keeps {1980, 2010}. '9' (offset 29) gives {2009, 2039}. takeWhile must come before
        // filter because the sequence is infinite. An empty domain yields an empty set, not null.
        val candidates = generateSequence(1980 + offset) { it + 30 }
            .takeWhile { it <= domain.last }
            .filter { it >= domain.first }
            .toSet()
        return candidates
    }

    /**
     * Known WMIs → make. Tries the 3-char WMI first, then the 2-char prefix.
     * Falls back to null (= unknown) for unrecognized manufacturers, leaving
     * the make field for the user to fill in.
     */
    fun makeFromWmi(wmi: String): String? {
        // A 2-char WMI is accepted. The 3-char lookup then searches with the 2-char string and
        // falls through to the prefix table.
        if (wmi.length < 2) return null
        // Locale.ROOT keeps case mapping independent of the device locale.
        val upper = wmi.uppercase(Locale.ROOT)
        val three = upper.substring(0, minOf(3, upper.length))
        val two = upper.substring(0, 2)
        // The 3-char table takes priority, so "JH4" maps to Acura while other "JH…" codes map to
        // Honda.
        return wmi3ToMake[three] ?: wmi2ToMake[two]
    }

    /** Every make that a WMI below names, in sorted order. */
    val knownMakes: List<String> by lazy { (wmi3ToMake.values + wmi2ToMake.values).distinct().sorted() }

    private val wmi3ToMake = mapOf(
        // BMW
        "WBA" to "BMW", "WBS" to "BMW", "WBX" to "BMW", "WBY" to "BMW",
        "WB1" to "BMW", "4US" to "BMW", "5UX" to "BMW",

        // BMW US-built
        "5UM" to "BMW", "5YM" to "BMW",

        // MINI
        "WMW" to "MINI",

        // Lincoln
        "1LN" to "Lincoln", "5LM" to "Lincoln", "5LT" to "Lincoln",
        "2LM" to "Lincoln", "3LN" to "Lincoln",

        // Lexus
        "JTH" to "Lexus", "JTJ" to "Lexus", "2T2" to "Lexus",

        // Honda
        "1HG" to "Honda", "2HG" to "Honda", "2HK" to "Honda", "2HJ" to "Honda",
        "3HG" to "Honda", "5FN" to "Honda", "5FP" to "Honda", "5FR" to "Honda",
        "5FV" to "Honda", "5FY" to "Honda", "5J6" to "Honda", "5KB" to "Honda",
        "7FA" to "Honda",

        // Acura
        "JH4" to "Acura", "19U" to "Acura", "19X" to "Acura",
        "5J8" to "Acura", "2HN" to "Acura",

        // Nissan / Infiniti
        "5N1" to "Nissan",
        "JNK" to "Infiniti", "JNR" to "Infiniti", "JNX" to "Infiniti", "5N3" to "Infiniti",

        // Hyundai / Kia / Genesis
        "5NP" to "Hyundai", "5NM" to "Hyundai", "5NT" to "Hyundai",
        "5XY" to "Kia", "5XX" to "Kia", "5XP" to "Kia", "3KP" to "Kia",
        "KMT" to "Genesis", "KMU" to "Genesis",

        // VW / Audi / Porsche / Skoda / SEAT
        "1VW" to "Volkswagen", "3VW" to "Volkswagen", "9BW" to "Volkswagen",
        "WAU" to "Audi", "WA1" to "Audi", "WUA" to "Audi", "TRU" to "Audi",
        "WP0" to "Porsche", "WP1" to "Porsche", "TMB" to "Skoda",
        "VSS" to "SEAT",

        // Jeep / Ram / Fiat / Alfa Romeo
        "1J4" to "Jeep", "1J8" to "Jeep", "1C6" to "Ram", "3C6" to "Ram",
        "1D7" to "Ram", "ZFA" to "Fiat", "3C3" to "Fiat",
        "ZAR" to "Alfa Romeo",

        // Mercedes-Benz
        "4JG" to "Mercedes-Benz", "55S" to "Mercedes-Benz",

        // Subaru
        "4S3" to "Subaru", "4S4" to "Subaru",

        // Mazda
        "JM1" to "Mazda", "JM3" to "Mazda", "JM6" to "Mazda", "JM7" to "Mazda",
        "JMZ" to "Mazda", "1YV" to "Mazda", "3MZ" to "Mazda", "3MV" to "Mazda",
        "4F2" to "Mazda", "4F4" to "Mazda",

        // Mitsubishi
        "JA3" to "Mitsubishi", "JA4" to "Mitsubishi", "4A3" to "Mitsubishi",
        "4A4" to "Mitsubishi", "ML3" to "Mitsubishi", "JMB" to "Mitsubishi",
        "JMY" to "Mitsubishi",

        // Volvo
        "7JR" to "Volvo",

        // Jaguar / Land Rover
        "SAJ" to "Jaguar", "SAL" to "Land Rover",

        // Tesla
        "5YJ" to "Tesla", "7SA" to "Tesla", "LRW" to "Tesla", "XP7" to "Tesla"
    )

    private val wmi2ToMake = mapOf(
        // GM
        "1G" to "GM", "2G" to "GM", "3G" to "GM", "6G" to "GM",
        // GM Korea
        "KL" to "GM",

        // Ford
        "1F" to "Ford", "2F" to "Ford", "3F" to "Ford", "1Z" to "Ford",

        // Chrysler
        "1C" to "Chrysler", "2C" to "Chrysler", "3C" to "Chrysler",

        // Toyota
        "JT" to "Toyota", "2T" to "Toyota", "4T" to "Toyota", "5T" to "Toyota",

        // Honda
        "JH" to "Honda",

        // Nissan
        "1N" to "Nissan", "3N" to "Nissan", "JN" to "Nissan",

        // Hyundai / Kia
        "KM" to "Hyundai", "KN" to "Kia",

        // VW
        "WV" to "Volkswagen",

        // BMW
        "WB" to "BMW",

        // Mercedes-Benz
        "WD" to "Mercedes-Benz",

        // Subaru / Volvo
        "JF" to "Subaru", "YV" to "Volvo"
    )
}

/** The year of a [ModelYearResolution.Resolved], or null for any other outcome. */
fun ModelYearResolution.resolvedYearOrNull(): Int? =
    (this as? ModelYearResolution.Resolved)?.year
