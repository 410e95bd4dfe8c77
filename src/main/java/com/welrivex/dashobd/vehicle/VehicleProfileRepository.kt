package com.welrivex.dashobd.vehicle

import android.content.Context
import com.welrivex.dashobd.packageddata.AssetLoadStage
import com.welrivex.dashobd.packageddata.PackagedDataIssue
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult
import com.welrivex.dashobd.packageddata.packagedDataIssue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Loads and caches all VehicleProfile assets from assets/vehicle_profiles/.
 *
 * - loadAll(): enumerates the JSON files (excluding generic_*.json), parses each as
 *   VehicleProfile, and returns [genericProfile] + bundled OEM profiles.
 * - [genericProfile]: always available, built from the hardcoded fallback profile.
 * - [findBestMatch]: picks the bundled profile whose matching support rule is the most
 *   specific, or [genericProfile] if no rule matches.
 *
 * Defensive behaviour:
 * - Unreadable / unparseable profile file: reported as an issue, skipped, iteration continues.
 * - Profile failing validation (blank profileId, displayName, make or module id, no
 *   supportRules, duplicate module ids): reported as an issue, then skipped.
 */
class VehicleProfileRepository(private val context: Context) {

    /**
     * ignoreUnknownKeys lets asset JSON carry extra fields without a decode failure.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Volatile so that findBestMatch, which reads without suspending, sees the result that loadAll
     * stored from another thread.
     */
    @Volatile
    private var cachedProfiles: PackagedDataLoadResult<List<VehicleProfile>>? = null

    /**
     * The always-available generic fallback profile with a single PCM module
     * addressed via 7DF / 7E8.
     */
    val genericProfile: VehicleProfile = VehicleProfile(
        profileId = "generic_obd2",
        displayName = "Generic OBD-II",
        make = "Generic",
        modules = listOf(
            VehicleModule(
                id = "PCM",
                displayName = "Powertrain Control Module",
                requestAddress = "7DF",
                responseAddress = "7E8",
            )
        )
    )

    /**
     * Returns the bundled vehicle profiles used for matching and diagnostics.
     * Files whose assets cannot be read, parsed, or validated are skipped and reported
     * as issues — the caller still gets the profiles that succeeded.
     */
    suspend fun loadBundledProfiles(): PackagedDataLoadResult<List<VehicleProfile>> =
        withContext(Dispatchers.IO) {
            val assets = context.assets
            val files = try {
                // Sorting fixes the profile order, which decides ties in findBestMatch. A null
                // listing is treated as an empty directory.
                assets.list("vehicle_profiles")?.sorted() ?: emptyList()
            } catch (e: Exception) {
                // A listing failure aborts the whole load. loadAll still keeps genericProfile.
                return@withContext PackagedDataLoadResult.Failed(
                    listOf(packagedDataIssue("vehicle_profiles", AssetLoadStage.LIST, e))
                )
            }

            val vehicleProfiles = mutableListOf<VehicleProfile>()
            val issues = mutableListOf<PackagedDataIssue>()
            // Skipped file names are not reported as issues.
            files.forEach { fileName ->
                // Only JSON files are profiles; generic_* files are not OEM profiles.
                if (!fileName.endsWith(".json") || fileName.startsWith("generic_")) {
                    return@forEach
                }
                val path = "vehicle_profiles/$fileName"
                val jsonText = try {
                    assets.open(path).bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    issues += packagedDataIssue(path, AssetLoadStage.OPEN, e)
                    return@forEach
                }
                val parsed = try {
                    json.decodeFromString(VehicleProfile.serializer(), jsonText)
                } catch (e: Exception) {
                    issues += packagedDataIssue(path, AssetLoadStage.DECODE, e)
                    return@forEach
                }
                val validationError = validate(parsed)
                if (validationError != null) {
                    // Validation issues carry no exception, only the message from validate.
                    issues += PackagedDataIssue(path, AssetLoadStage.VALIDATE, null, validationError)
                    return@forEach
                }
                vehicleProfiles.add(parsed)
            }
            // An empty or fully filtered directory gives Complete with an empty list, not Failed.
            if (issues.isEmpty()) {
                PackagedDataLoadResult.Complete(vehicleProfiles)
            } else if (vehicleProfiles.isNotEmpty()) {
                PackagedDataLoadResult.Partial(vehicleProfiles, issues)
            } else {
                PackagedDataLoadResult.Failed(issues)
            }
        }

    /**
     * Returns [genericProfile] plus every bundled vehicle profile whose JSON parses
     * and passes validation.
     * Results are cached after first load.
     */
    suspend fun loadAll(): PackagedDataLoadResult<List<VehicleProfile>> {
        // There is no lock here, so concurrent first calls may each load the assets, and the last
        // assignment is the one kept.
        cachedProfiles?.let { return it }

        // A Failed load is turned into Partial, so the cache never holds Failed and always starts
        // with genericProfile.
        val result = when (val loaded = loadBundledProfiles()) {
            is PackagedDataLoadResult.Complete<List<VehicleProfile>> ->
                PackagedDataLoadResult.Complete(listOf(genericProfile) + loaded.value)
            is PackagedDataLoadResult.Partial<List<VehicleProfile>> ->
                PackagedDataLoadResult.Partial(listOf(genericProfile) + loaded.value, loaded.issues)
            is PackagedDataLoadResult.Failed ->
                // Keep the always-available generic fallback even if every bundled profile fails.
                PackagedDataLoadResult.Partial(listOf(genericProfile), loaded.issues)
        }
        cachedProfiles = result
        return result
    }

    /**
     * Returns the best matching cached profile for [make]/[model]/[year]/[engineCode], or
     * falls back to [genericProfile] if nothing is cached or no rule matches.
     *
     * Scoring: each supportRule of each profile is tested via [VehicleSupportRule.matches];
     * a matching rule scores the number of its non-null fields (make, model, yearFrom,
     * yearTo, engineCode). The profile with the highest rule score wins; ties keep the
     * earlier profile.
     */
    fun findBestMatch(
        make: String?,
        model: String?,
        year: Int?,
        engineCode: String? = null
    ): VehicleProfile {
        // This only reads the cache, so before loadAll has finished it always returns
        // genericProfile.
        val profiles = when (val cached = cachedProfiles) {
            is PackagedDataLoadResult.Complete<List<VehicleProfile>> -> cached.value
            is PackagedDataLoadResult.Partial<List<VehicleProfile>> -> cached.value
            is PackagedDataLoadResult.Failed, null -> return genericProfile
        }

        var bestProfile = genericProfile
        // Starting at -1 lets a matching rule with no criteria set (score 0) still replace
        // genericProfile.
        var bestScore = -1

        for (profile in profiles) {
            // A profile without rules can never win on score. It is returned only as the initial
            // bestProfile.
            if (profile.supportRules.isEmpty()) continue

            var profileScore = -1
            for (rule in profile.supportRules) {
                if (!rule.matches(make, model, year, engineCode)) continue

                // Specificity of the rule: how many of its criteria are set.
                val ruleScore = listOfNotNull(
                    rule.make, rule.model, rule.yearFrom, rule.yearTo, rule.engineCode
                ).size
                if (ruleScore > profileScore) {
                    profileScore = ruleScore
                }
            }
            // The strict comparison keeps the earlier profile on a tie. For example, a rule with
            // make, yearFrom and yearTo set scores 3, and a later profile that also scores 3
            // loses.
            if (profileScore > bestScore) {
                bestScore = profileScore
                bestProfile = profile
            }
        }
        return bestProfile
    }

    /**
     * Validates that [profile] has the required non-blank fields, at least one supportRule,
     * non-blank and unique module ids.
     * Returns an error description on failure, or null when the profile is well-formed.
     */
    private fun validate(profile: VehicleProfile): String? {
        if (profile.profileId.isBlank()) return "profileId is blank"
        if (profile.displayName.isBlank()) return "displayName is blank"
        if (profile.make.isBlank()) return "make is blank"
        if (profile.supportRules.isEmpty()) return "OEM profile has no applicability rules"
        profile.modules.forEach { module ->
            if (module.id.isBlank()) return "module id is blank"
        }
        // Blank ids were rejected above, so only non-blank ids are compared here. Any id seen
        // twice fails the profile.
        val duplicateIds = profile.modules.groupBy { it.id }
            .filter { it.value.size > 1 }
            .keys
        if (duplicateIds.isNotEmpty()) return "duplicate module id"
        return null
    }
}
