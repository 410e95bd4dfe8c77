package com.welrivex.dashobd.vehicle

/**
 * Owner of platform identity.
 *
 * Every platform descriptor below carries a source citation. The single known
 * descriptor carries only the model-year boundary its cited M57 profile rule
 * provides.
 */
object VehiclePlatformResolver {

    /**
     * Known platform descriptors, keyed by platform id.
     */
    private val platformDescriptors: Map<String, BmwPlatformDescriptor> = listOf(
        BmwPlatformDescriptor(
            platformId = "E70",
            chassisCode = "E70",
            modelNames = setOf("X5"),
            modelYearRange = 2007..2013,
            modelYearRangeBasis =
                "In-repo citation: bmw-m57.json diagnostic-profile support rule " +
                    "(yearFrom=2007, yearTo=2013), corroborating the publicly " +
                    "documented second-generation BMW X5 (E70) production run. No " +
                    "further in-repo authoritative document backs an exact global " +
                    "boundary -- market variation is known to exist.",
            protocolFamily = BmwProtocolFamily.DCAN_KWP2000,
            corpusSelector = "E70",
        ),
    ).associateBy { it.platformId }

    /**
     * Every owner-reported, real-vehicle corroboration record consumed so far.
     */
    private val fieldValidationRecords: List<BmwFieldValidationRecord> = listOf(
        BmwFieldValidationRecord(
            platformId = "E70",
            chassisCode = "E70",
            modelYear = 2010,
            engineFamily = "M57 (xDrive35d diesel)",
            transport = "Bluetooth Classic ELM327",
            adapter = "generic ELM327 / Micro Mechanic",
            appVersion = "0.8.109",
            corpusFingerprint = null,
            evidenceId = "owned-vehicle:2010-bmw-x5-e70",
        ),
    )

    /**
     * Lookup is an exact, case-sensitive key match; unknown ids give null.
     */
    fun descriptorFor(platformId: String): BmwPlatformDescriptor? = platformDescriptors[platformId]

    /**
     * Unknown ids yield an empty list, never null.
     */
    fun fieldValidationRecordsFor(platformId: String): List<BmwFieldValidationRecord> =
        fieldValidationRecords.filter { it.platformId == platformId }

    /**
     * Resolve `(make, model, modelYear)` against every known platform descriptor.
     *
     * Returns null -- never a guess -- unless the make is identifiably BMW, the
     * model name matches a known descriptor, and that descriptor's own
     * supported-year range covers [modelYear]. A descriptor is promoted to
     * [VehiclePlatformProvenance.OWNED_VEHICLE_EVIDENCE] when consumed
     * real-vehicle evidence corroborates the same `(platform, model-year)`.
     */
    fun resolve(make: String?, model: String?, modelYear: Int?): VehiclePlatformMatch? =
        resolveAgainst(platformDescriptors.values, fieldValidationRecords, make, model, modelYear)

    /**
     * Predicate-level convenience: true only when the full `(make, model,
     * modelYear)` triple corroborates this exact `(platform, evidenceId)` pair.
     * A wrong or fabricated value for any one component resolves to false by
     * construction.
     */
    fun containsOwnedEvidence(
        make: String?,
        model: String?,
        modelYear: Int?,
        platform: String?,
        evidenceId: String?,
    ): Boolean {
        // Any triple that does not resolve yields false before platform or evidence is compared.
        val match = resolve(make, model, modelYear) ?: return false
        // The platform is trimmed and compared case-insensitively, but evidenceId must match
        // exactly, including null.
        return match.platform.equals(platform?.trim(), ignoreCase = true) &&
            match.evidenceId == evidenceId
    }

    /**
     * Pure resolution against any explicit collection of descriptors and
     * corroboration records. Exposed (internal) so a test can prove the
     * conservative range-bound and no-guess behavior against synthetic inputs
     * instead of relying on a hardcoded resolver table alone.
     */
    internal fun resolveAgainst(
        descriptors: Collection<BmwPlatformDescriptor>,
        records: List<BmwFieldValidationRecord>,
        make: String?,
        model: String?,
        modelYear: Int?,
    ): VehiclePlatformMatch? {
        // A null, empty or whitespace-only make or model, or a null year, yields no match rather
        // than a partial one.
        val normalizedMake = make?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val normalizedModel = model?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val year = modelYear ?: return null
        // The make is trimmed and case-insensitive, so " bmw " is accepted.
        if (!normalizedMake.equals("BMW", ignoreCase = true)) return null

        // The first descriptor whose model name matches case-insensitively and whose
        // coversModelYear accepts the year wins. If ranges ever overlap, collection order decides.
        val descriptor = descriptors.firstOrNull { candidate ->
            candidate.modelNames.any { it.equals(normalizedModel, ignoreCase = true) } &&
                candidate.coversModelYear(year)
        } ?: return null

        // Corroboration matches only platform id and exact model year, never the record's
        // modelName. For example, BMW X5 2010 gets OWNED_VEHICLE_EVIDENCE with its evidenceId,
        // while X5 2011 stays applicability-only with a null evidenceId.
        val corroboration = records.firstOrNull { it.platformId == descriptor.platformId && it.modelYear == year }
        return VehiclePlatformMatch(
            platform = descriptor.platformId,
            provenance = if (corroboration != null) {
                VehiclePlatformProvenance.OWNED_VEHICLE_EVIDENCE
            } else {
                VehiclePlatformProvenance.PLATFORM_APPLICABILITY_ONLY
            },
            evidenceId = corroboration?.evidenceId,
        )
    }
}
