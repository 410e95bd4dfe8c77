/*
 * Persists vehicle profiles as DAO rows: each row holds the profile as JSON plus row-level fields
 * for type, merge pointer, last-seen time and expiry. Every write first normalizes the VIN and
 * refuses it if another live row already owns it. Merging turns a root row into a tombstone whose
 * mergedIntoProfileId points at another root; resolveCanonical follows those pointers to the live
 * root. getOrCreateForVin and createProfile return the existing live root for a VIN, throw when
 * several live roots share it, and only otherwise create a row.
 */
package zenvolor.vehicle

import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillConfidence
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import com.welrivex.dashobd.vehicle.profile.VinChecksumStatus
import com.welrivex.dashobd.vehicle.profile.VinSource
import com.welrivex.dashobd.vin.DecodedFieldProvenance
import com.welrivex.dashobd.vin.VinChecksum
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.util.Locale

/**
 * Unknown JSON keys are ignored, so stored snapshots carrying fields that VehicleProfile does not
 * declare still decode.
 */
private val vehicleProfileJson = Json { ignoreUnknownKeys = true }

/**
 * Repository for mutable VEHICLE-scoped profile records.
 *
 * Duplicate live VINs are rejected on save.
 */
class VehicleProfileRepository(
    private val dao: VehicleProfileDao,
    private val nowUtc: () -> String = { Clock.System.now().toString() },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    /** Overridable id generator for tests; production uses [VehicleProfileIds.new]. */
    private val generateProfileId: () -> String = { VehicleProfileIds.new().value },
) {
    /** Returns a newly generated [VehicleProfileId]. */
    fun newProfileId(): VehicleProfileId = VehicleProfileId(generateProfileId())

    // Decodes the row's JSON directly without following merge pointers, so a tombstone id returns
    // that tombstone's own snapshot.
    suspend fun get(profileId: String): VehicleProfile? =
        dao.get(profileId)?.let { vehicleProfileJson.decodeFromString<VehicleProfile>(it.profileJson) }

    suspend fun getByVin(vin: String): VehicleProfile? {
        // A null, empty or whitespace-only VIN returns null without querying the DAO.
        val normalized = normalizeVin(vin) ?: return null
        return dao.getByVin(normalized)?.let {
            vehicleProfileJson.decodeFromString<VehicleProfile>(it.profileJson)
        }
    }

    /**
     * Persists a VEHICLE profile with a normalized VIN.
     * @throws IllegalStateException when another live profile already owns the normalized VIN,
     * or when the stored record is a merged tombstone.
     */
    suspend fun save(profile: VehicleProfile): VehicleProfile {
        // The VIN conflict check runs before the tombstone check, so a duplicate VIN error is
        // raised first; a null VIN skips it.
        val normalizedVin = normalizeVin(profile.vin)
        rejectDuplicateLiveVin(normalizedVin, profile.profileId)

        val existing = dao.get(profile.profileId)
        // An id with no stored row passes, which is how new profiles are saved; only rows carrying
        // a merge pointer fail.
        check(existing?.mergedIntoProfileId == null) { "Cannot save tombstone profile ${profile.profileId}" }

        val updated = profile.copy(vin = normalizedVin, updatedAt = nowUtc())
        // The row's millisecond timestamps come from the system clock directly, while the JSON
        // updatedAt comes from nowUtc.
        val nowMs = System.currentTimeMillis()
        // Row type, lastSeenAt and expiresAt are carried over from the existing row; a first save
        // gets type "SAVED" and lastSeenAt equal to now.
        dao.save(
            VehicleProfileEntity(
                profileId = updated.profileId,
                vin = normalizedVin,
                updatedAt = nowMs,
                profileJson = vehicleProfileJson.encodeToString(VehicleProfile.serializer(), updated),
                type = existing?.type ?: "SAVED",
                mergedIntoProfileId = null,
                lastSeenAt = existing?.lastSeenAt ?: nowMs,
                expiresAt = existing?.expiresAt,
            ),
        )
        return updated
    }

    /** Returns the live profile for the VIN, or creates a minimal one when none exists. */
    suspend fun getOrCreateForVin(vin: String, source: VinSource): VehicleProfile {
        val normalizedVin = normalizeVin(vin)
        if (normalizedVin != null) {
            // A Unique match is returned as stored, so source is ignored for a VIN that already
            // has a live root.
            when (val lookup = findLiveByVin(normalizedVin)) {
                is VinLookup.Unique -> return lookup.profile.profile
                is VinLookup.Conflict -> throw duplicateVinConflict(normalizedVin, lookup.liveMatches)
                VinLookup.None -> Unit
            }
        }

        val nowIso = nowUtc()
        val profileId = newProfileId()
        // The elvis applies to the whole if expression: no VIN gives NotChecked, and so does a
        // null result from VinChecksum.status.
        val checksumStatus = if (normalizedVin == null) {
            null
        } else {
            VinChecksum.status(normalizedVin)
        } ?: VinChecksumStatus.NotChecked
        val created = VehicleProfile(
            profileId = profileId.value,
            vin = normalizedVin,
            vinSource = if (normalizedVin == null) null else source,
            vinChecksumStatus = checksumStatus,
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        // save repeats the duplicate-VIN check, so a live row written between the lookup and this
        // call still raises an IllegalStateException.
        return save(created)
    }

    /**
     * Applies an explicit operator edit to identity fields. Any field the operator sets
     * here is marked [FieldSource.Manual] in [VehicleProfile.fieldSources] and
     * [VehicleProfile.fieldProvenance].
     */
    suspend fun applyManualEdit(
        profile: VehicleProfile,
        year: Int?,
        make: String?,
        model: String?,
        trim: String?,
    ): VehicleProfile {
        // Copies are mutated so the caller's profile keeps its original maps.
        val stamps = profile.fieldSources.toMutableMap()
        val provenance = profile.fieldProvenance.toMutableMap()
        // Returns the value unchanged and stamps Manual source and provenance only when it is
        // non-null.
        fun <T> markIfSet(value: T?, key: String): T? = value?.also {
            stamps[key] = FieldSource.Manual
            provenance[key] = DecodedFieldProvenance(
                source = FieldSource.Manual,
                confidence = VehicleAutofillConfidence.High,
                fetchedAt = nowMs(),
                stale = false,
            )
        }
        // Blank strings become null before markIfSet, so make = "  " keeps profile.make and adds
        // no Manual stamp; manuallyEdited is set to true even when every argument is null or
        // blank.
        val updated = profile.copy(
            year = markIfSet(year, "year") ?: profile.year,
            make = markIfSet(make?.takeIf { it.isNotBlank() }, "make") ?: profile.make,
            model = markIfSet(model?.takeIf { it.isNotBlank() }, "model") ?: profile.model,
            trim = markIfSet(trim?.takeIf { it.isNotBlank() }, "trim") ?: profile.trim,
            fieldSources = stamps,
            fieldProvenance = provenance,
            manuallyEdited = true,
        )
        return save(updated)
    }

    /** Lookup one profile by ID including tombstones. */
    suspend fun getStored(id: VehicleProfileId): StoredVehicleProfile? =
        dao.get(id.value)?.toStored()

    /** Resolves one canonical root identity, following merged pointers with cycle/tombstone checks. */
    suspend fun resolveCanonical(id: VehicleProfileId): CanonicalResolution {
        // Holds ids of merged rows already followed; for A pointing to B and B pointing to A, A
        // and B are added, then adding A again fails and Cycle(A) is returned.
        val seen = mutableSetOf<String>()
        // A missing starting row is reported with the requested id as both the holder and the
        // missing target.
        var current = dao.get(id.value) ?: return CanonicalResolution.MissingTarget(id, id)
        while (true) {
            val nextId = current.mergedIntoProfileId
            if (nextId == null) {
                return CanonicalResolution.Resolved(VehicleProfileId(current.profileId))
            }
            if (!seen.add(current.profileId)) {
                return CanonicalResolution.Cycle(VehicleProfileId(current.profileId))
            }
            val next = dao.get(nextId)
                ?: return CanonicalResolution.MissingTarget(VehicleProfileId(current.profileId), VehicleProfileId(nextId))
            current = next
        }
    }

    /** Returns the live root profile after resolving merged pointers. */
    suspend fun getResolved(id: VehicleProfileId): StoredVehicleProfile? {
        val resolution = resolveCanonical(id)
        // Cycle and MissingTarget both yield null, the same as an absent root row.
        val canonical = (resolution as? CanonicalResolution.Resolved)?.id ?: return null
        return dao.get(canonical.value)?.toStored()
    }

    /** Finds one live VIN match, or reports duplicate live roots as a data-integrity conflict. */
    suspend fun findLiveByVin(vinRaw: String): VinLookup {
        val vin = normalizeVin(vinRaw) ?: return VinLookup.None
        val matches = dao.getLiveByVin(vin)
        // Two or more live rows are not resolved here; all of their ids go into the Conflict.
        return when (matches.size) {
            0 -> VinLookup.None
            1 -> VinLookup.Unique(matches.first().toStored())
            else -> VinLookup.Conflict(matches.map { VehicleProfileId(it.profileId) })
        }
    }

    // Saved and temporary profiles differ only in the stored type and expiry; only createSaved
    // accepts a metadata snapshot.
    suspend fun createSaved(vin: String, metadata: VehicleProfile? = null): StoredVehicleProfile =
        createProfile(VehicleProfileType.SAVED, vin, null, metadata)

    suspend fun createTemporary(vin: String, expiresAt: Long?): StoredVehicleProfile =
        createProfile(VehicleProfileType.TEMPORARY, vin, expiresAt, null)

    suspend fun mergeInto(source: VehicleProfileId, target: VehicleProfileId): MergeResult {
        val sourceRoot = resolveCanonical(source)
        val targetRoot = resolveCanonical(target)
        // Both sides are resolved first, so passing a tombstone merges its root instead.
        if (sourceRoot !is CanonicalResolution.Resolved || targetRoot !is CanonicalResolution.Resolved) {
            return MergeResult.Rejected("missing or corrupt profile")
        }
        // Identical roots return NoOp, which keeps a row from pointing at itself and forming a
        // cycle.
        if (sourceRoot.id == targetRoot.id) return MergeResult.NoOp
        val sourceRow = dao.get(sourceRoot.id.value) ?: return MergeResult.Rejected("missing source root")
        // Only the source root row is rewritten; older tombstones that pointed at it now reach the
        // target through the chain.
        dao.save(sourceRow.copy(mergedIntoProfileId = targetRoot.id.value, updatedAt = System.currentTimeMillis()))
        return MergeResult.Merged
    }

    suspend fun touch(id: VehicleProfileId, now: Long) {
        // Updates lastSeenAt only, on the row exactly as stored and without following merge
        // pointers; an unknown id does nothing.
        dao.get(id.value)?.let { dao.save(it.copy(lastSeenAt = now)) }
    }

    /**
     * Creates a root record after rejecting any existing live root for the same VIN.
     *
     * [metadata], when given, is used as the base snapshot; its profile id and VIN are
     * replaced from the new id and `vin`.
     */
    private suspend fun createProfile(
        type: VehicleProfileType,
        vinRaw: String,
        expiresAt: Long?,
        metadata: VehicleProfile?,
    ): StoredVehicleProfile {
        val vin = normalizeVin(vinRaw)
        if (vin != null) {
            // An existing live root is returned unchanged, so the requested type, expiresAt and
            // metadata are ignored for it.
            when (val lookup = findLiveByVin(vin)) {
                is VinLookup.Unique -> return lookup.profile
                is VinLookup.Conflict -> throw duplicateVinConflict(vin, lookup.liveMatches)
                VinLookup.None -> Unit
            }
        }

        val profileId = newProfileId().value
        val nowIso = nowUtc()
        val now = System.currentTimeMillis()
        // Without metadata the base is a bare profile with matching timestamps.
        val base = metadata ?: VehicleProfile(
            profileId = profileId,
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        // A metadata snapshot keeps its own createdAt and other fields; only id and VIN are
        // replaced.
        val updated = base.copy(profileId = profileId, vin = vin)
        val entity = VehicleProfileEntity(
            profileId = profileId,
            vin = vin,
            updatedAt = now,
            profileJson = vehicleProfileJson.encodeToString(VehicleProfile.serializer(), updated),
            type = type.name,
            mergedIntoProfileId = null,
            lastSeenAt = now,
            expiresAt = expiresAt,
        )
        dao.save(entity)
        return entity.toStored()
    }

    // The type column holds an enum name, and valueOf throws IllegalArgumentException for any
    // other string.
    private fun VehicleProfileEntity.toStored(): StoredVehicleProfile =
        StoredVehicleProfile(
            profile = vehicleProfileJson.decodeFromString(VehicleProfile.serializer(), profileJson),
            type = VehicleProfileType.valueOf(type),
            mergedIntoProfileId = mergedIntoProfileId?.let { VehicleProfileId(it) },
            lastSeenAt = lastSeenAt,
            expiresAt = expiresAt,
        )

    // Example: " ab12 " becomes "AB12"; Locale.US keeps uppercasing independent of the device
    // locale.
    private fun normalizeVin(raw: String?): String? = raw?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotBlank() }

    private suspend fun rejectDuplicateLiveVin(normalizedVin: String?, allowedProfileId: String) {
        if (normalizedVin == null) return
        // The profile's own row is excluded, so re-saving a profile with its current VIN passes.
        val owners = dao.getLiveByVin(normalizedVin)
            .filterNot { it.profileId == allowedProfileId }
            .map { VehicleProfileId(it.profileId) }
        if (owners.isNotEmpty()) throw duplicateVinConflict(normalizedVin, owners)
    }

    private fun duplicateVinConflict(vin: String, matches: List<VehicleProfileId>): IllegalStateException =
        IllegalStateException("Duplicate live VIN $vin: ${matches.joinToString { it.value }}")
}
