/*
 * Links garage slots that have no profile yet to saved vehicle profiles, creating, reusing or
 * isolating profiles as needed. run reads all slots and hands each unlinked one to processSlot
 * inside its own database transaction. processSlot parses the snapshot JSON and picks one of three
 * paths: unreadable data, a snapshot with an embedded VehicleProfile, or an older snapshot with
 * only flat vehicle fields. Each path either links to an existing live profile found by id or VIN,
 * inserts a new saved profile, or isolates the slot and writes an integrity event when ids,
 * aliases or VINs clash. All writes end in saveProfile, enrichExistingAndLink or linkExisting, and
 * VINs are compared only after normalizeVin.
 */
package zenvolor.vehicle

import androidx.room.withTransaction
import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import com.welrivex.dashobd.vehicle.profile.VinChecksumStatus
import com.welrivex.dashobd.vehicle.profile.VinSource
import zenvolor.db.AppDatabase
import zenvolor.garage.GarageSlotDao
import zenvolor.garage.GarageSnapshot
import zenvolor.garage.VehicleSnapshot
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException
import java.util.Locale
import java.util.UUID

/**
 * Links every garage slot that has no profile yet to a saved vehicle profile.
 * Slots whose identity conflicts with existing profiles get their own profile and an integrity event.
 */
class GarageProfileBackfill(
    private val db: AppDatabase,
    private val slots: GarageSlotDao,
    private val profiles: VehicleProfileRepository,
    private val profileDao: VehicleProfileDao,
    private val events: IdentityIntegrityEventDao,
    private val findLiveByVin: suspend (String) -> VinLookup = profiles::findLiveByVin,
    private val newProfileId: () -> VehicleProfileId = profiles::newProfileId,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val nowUtc: () -> String = { Clock.System.now().toString() },
    private val newEventId: () -> String = { UUID.randomUUID().toString() },
) {
    // One instance serves all profile JSON and the conflict lists. ignoreUnknownKeys lets stored
    // profile JSON with extra keys still decode. encodeDefaults writes default-valued fields, so
    // saved JSON carries every field.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // processed counts slots whose transaction committed, and isolated is the part of those that
    // took a conflict path. failed counts slots whose transaction threw, and slots that were
    // already linked count in none of the three. Example: five slots, two already linked, one
    // throwing and one isolated give processed 2, isolated 1, failed 1.
    suspend fun run(): BackfillResult {
        var processed = 0
        var isolated = 0
        var failed = 0

        for (slot in slots.getAll()) {
            // Slots that already hold a profile id are skipped, so running the backfill again only
            // touches slots that are still unlinked.
            if (slot.profileId != null) continue
            // Each slot runs in its own transaction; a failing slot is counted and the rest continue.
            try {
                // If processSlot throws, withTransaction rolls back every profile, event and slot
                // write it made. A failed slot therefore leaves no partial profile behind and
                // stays unlinked for a later run.
                val wasIsolated = db.withTransaction {
                    processSlot(slot.slotIndex, slot.name, slot.snapshotJson)
                }
                processed++
                if (wasIsolated) isolated++
            } catch (e: CancellationException) {
                // Cancellation is rethrown instead of counted as failed, so the coroutine stops
                // rather than moving on to the next slot.
                throw e
            } catch (e: Throwable) {
                // Any other error only increments failed and the exception itself is dropped. This
                // includes the error() calls for rows that vanish and serialization errors.
                failed++
            }
        }

        return BackfillResult(processed, isolated, failed)
    }

    /** Returns true when the slot was isolated into its own profile because of a conflict. */
    private suspend fun processSlot(slotIndex: Int, slotName: String, snapshotJson: String): Boolean {
        // A parse failure becomes null instead of throwing, so a corrupt snapshot still gets a
        // profile rather than counting as a failed slot.
        val snapshot = runCatching { GarageSnapshot.fromJson(snapshotJson) }.getOrNull()
        if (snapshot == null) {
            // An unreadable snapshot has no VIN, so a fresh id is issued and no VIN lookup or
            // conflict check takes place.
            linkNewSaved(slotIndex, null, minimalMeta(slotName))
            return false
        }
        // An embedded profile marks the newer snapshot shape; without it only the flat vehicle
        // fields are available.
        val embedded = snapshot.vehicleProfile
        return if (embedded != null) {
            processV2(slotIndex, embedded)
        } else {
            processV1(slotIndex, snapshot, slotName)
        }
    }

    // Checks the embedded id's form first, then whether a row exists for it, then where its alias
    // chain leads.
    private suspend fun processV2(slotIndex: Int, embedded: VehicleProfile): Boolean {
        // The id is trimmed before the well-formed check and before every lookup below.
        val pid = embedded.profileId.trim()
        val embeddedVin = normalizeVin(embedded.vin)

        // A malformed id also fails the same check inside isolateAndRecord, so the isolated
        // profile always receives an id from newProfileId.
        if (!VehicleProfileIds.isWellFormed(pid)) {
            isolateAndRecord(
                slotIndex = slotIndex,
                preferredProfileId = pid,
                profileForId = { id -> embedded.copy(profileId = id, vin = embeddedVin, updatedAt = nowUtc()) },
                normalizedVin = embeddedVin,
                conflicting = listOf(pid),
                origin = "BACKFILL_V2_EMBEDDED",
                reasonCode = "INVALID_ID",
            )
            return true
        }

        // Only whether the row exists matters here. If no row has this id, the embedded profile
        // may be stored under it; otherwise the id is followed through its aliases.
        profileDao.get(pid) ?: return processV2AbsentId(slotIndex, pid, embedded, embeddedVin)

        // resolveCanonical follows merge aliases starting from the embedded id. Only Resolved
        // leads toward linking; the other two outcomes isolate the slot.
        return when (val resolution = profiles.resolveCanonical(VehicleProfileId(pid))) {
            is CanonicalResolution.Resolved ->
                processV2Resolved(slotIndex, resolution.id, embedded, embeddedVin)

            is CanonicalResolution.MissingTarget -> {
                // pid has a row at this point, so isolateAndRecord cannot reuse it and issues a
                // new id. The event lists both the alias that pointed away and the target that is
                // gone.
                isolateAndRecord(
                    slotIndex = slotIndex,
                    preferredProfileId = pid,
                    profileForId = { id -> embedded.copy(profileId = id, vin = embeddedVin, updatedAt = nowUtc()) },
                    normalizedVin = embeddedVin,
                    conflicting = listOf(resolution.from.value, resolution.missing.value),
                    origin = "BACKFILL_V2_EMBEDDED",
                    reasonCode = "MISSING_ALIAS_TARGET",
                )
                true
            }

            is CanonicalResolution.Cycle -> {
                // As with a missing target, pid is already stored, so a new id is issued. Only the
                // id where the cycle was found is reported.
                isolateAndRecord(
                    slotIndex = slotIndex,
                    preferredProfileId = pid,
                    profileForId = { id -> embedded.copy(profileId = id, vin = embeddedVin, updatedAt = nowUtc()) },
                    normalizedVin = embeddedVin,
                    conflicting = listOf(resolution.at.value),
                    origin = "BACKFILL_V2_EMBEDDED",
                    reasonCode = "ALIAS_CYCLE",
                )
                true
            }
        }
    }

    // The slot joins the resolved root unless the two VINs disagree or the embedded VIN already
    // belongs to some other live profile.
    private suspend fun processV2Resolved(
        slotIndex: Int,
        rootId: VehicleProfileId,
        embedded: VehicleProfile,
        embeddedVin: String?,
    ): Boolean {
        // The root was just found by resolveCanonical inside the same transaction. A missing row
        // here throws and fails the whole slot.
        val root = profileDao.get(rootId.value)
            ?: error("Resolved profile ${rootId.value} disappeared during backfill")
        val rootVin = normalizeVin(root.vin)

        // There is a clash only when both VINs are known and differ. Example: root "ABC" with
        // embedded "XYZ" isolates the slot. Root null with embedded "XYZ" goes on to the live-VIN
        // check below, and any null embedded VIN skips both checks.
        if (rootVin != null && embeddedVin != null && rootVin != embeddedVin) {
            isolateAndRecord(
                slotIndex = slotIndex,
                preferredProfileId = embedded.profileId,
                profileForId = { id -> embedded.copy(profileId = id, vin = embeddedVin, updatedAt = nowUtc()) },
                normalizedVin = embeddedVin,
                conflicting = listOf(rootId.value),
                origin = "BACKFILL_V2_EMBEDDED",
                reasonCode = "ID_VIN_MISMATCH",
            )
            return true
        }

        // The root has no VIN yet: make sure no other live profile already owns the embedded VIN.
        if (rootVin == null && embeddedVin != null) {
            // A Unique hit on the root itself is not a conflict. A hit on another profile, or
            // several live matches, isolates the slot.
            when (val lookup = findLiveByVin(embeddedVin)) {
                is VinLookup.Unique -> if (lookup.profile.id != rootId) {
                    isolateAndRecord(
                        slotIndex = slotIndex,
                        preferredProfileId = embedded.profileId,
                        profileForId = { id -> embedded.copy(profileId = id, vin = embeddedVin, updatedAt = nowUtc()) },
                        normalizedVin = embeddedVin,
                        conflicting = listOf(lookup.profile.id.value, rootId.value),
                        origin = "BACKFILL_V2_EMBEDDED",
                        reasonCode = "DUPLICATE_LIVE_VIN",
                    )
                    return true
                }

                is VinLookup.Conflict -> {
                    // The event lists every live owner of the VIN plus the root. distinct() in
                    // isolateAndRecord removes the root if it is also among the matches.
                    isolateAndRecord(
                        slotIndex = slotIndex,
                        preferredProfileId = embedded.profileId,
                        profileForId = { id -> embedded.copy(profileId = id, vin = embeddedVin, updatedAt = nowUtc()) },
                        normalizedVin = embeddedVin,
                        conflicting = lookup.liveMatches.map { it.value } + rootId.value,
                        origin = "BACKFILL_V2_EMBEDDED",
                        reasonCode = "DUPLICATE_LIVE_VIN",
                    )
                    return true
                }

                // No live profile owns the VIN, so the root may take it through the merge below.
                VinLookup.None -> Unit
            }
        }

        // Reached when the VINs agree, when the embedded VIN is missing, or when the root lacks a
        // VIN that nobody else owns. The merge only fills gaps in the root.
        enrichExistingAndLink(slotIndex, rootId, embedded, embeddedVin)
        return false
    }

    // The embedded id has no stored row. It is adopted as is unless its VIN is already owned by a
    // live profile.
    private suspend fun processV2AbsentId(
        slotIndex: Int,
        pid: String,
        embedded: VehicleProfile,
        embeddedVin: String?,
    ): Boolean {
        // Without a VIN there is nothing to collide with, so the embedded profile is saved under
        // its own id and linked.
        if (embeddedVin == null) {
            insertProfileAndLink(
                slotIndex = slotIndex,
                profileId = VehicleProfileId(pid),
                profile = embedded.copy(profileId = pid, vin = null, updatedAt = nowUtc()),
                normalizedVin = null,
                mergedIntoProfileId = null,
            )
            return false
        }

        // The lookup decides whether the embedded id becomes a new profile, an alias of the VIN's
        // owner, or an isolated profile.
        return when (val lookup = findLiveByVin(embeddedVin)) {
            VinLookup.None -> {
                insertProfileAndLink(
                    slotIndex = slotIndex,
                    profileId = VehicleProfileId(pid),
                    profile = embedded.copy(profileId = pid, vin = embeddedVin, updatedAt = nowUtc()),
                    normalizedVin = embeddedVin,
                    mergedIntoProfileId = null,
                )
                false
            }

            is VinLookup.Unique -> {
                // The VIN already has a live profile: enrich it and keep the embedded id as an alias.
                enrichExistingAndLink(slotIndex, lookup.profile.id, embedded, embeddedVin)
                // The alias row is saved without a VIN and with mergedIntoProfileId pointing at
                // the owner, so resolving the embedded id later leads to the owner.
                insertTombstoneAlias(VehicleProfileId(pid), lookup.profile.id, embedded)
                false
            }

            is VinLookup.Conflict -> {
                // pid passed the well-formed check and has no row, so isolateAndRecord keeps it as
                // the isolated profile's id.
                isolateAndRecord(
                    slotIndex = slotIndex,
                    preferredProfileId = pid,
                    profileForId = { id -> embedded.copy(profileId = id, vin = embeddedVin, updatedAt = nowUtc()) },
                    normalizedVin = embeddedVin,
                    conflicting = lookup.liveMatches.map { it.value },
                    origin = "BACKFILL_V2_EMBEDDED",
                    reasonCode = "DUPLICATE_LIVE_VIN",
                )
                true
            }
        }
    }

    // Older snapshots carry no profile id, so matching uses the normalized VIN alone. Conflicts
    // always get a freshly issued id.
    private suspend fun processV1(slotIndex: Int, snapshot: GarageSnapshot, slotName: String): Boolean {
        val vin = normalizeVin(snapshot.vehicle.vin)
        if (vin == null) {
            // Without a VIN the snapshot fields still become a new profile, with no VIN source and
            // a NotApplicable checksum status.
            linkNewSaved(slotIndex, null, profileFromSnapshot(slotName, snapshot.vehicle, null))
            return false
        }

        return when (val lookup = findLiveByVin(vin)) {
            is VinLookup.Unique -> {
                // A single live owner is linked as it stands. Unlike the embedded path, its fields
                // are not enriched from the snapshot.
                linkExisting(slotIndex, lookup.profile.id)
                false
            }

            VinLookup.None -> {
                linkNewSaved(slotIndex, vin, profileFromSnapshot(slotName, snapshot.vehicle, vin))
                false
            }

            is VinLookup.Conflict -> {
                // A null preferred id makes isolateAndRecord call newProfileId. It then overwrites
                // the id, VIN and updatedAt of the profile built here.
                isolateAndRecord(
                    slotIndex = slotIndex,
                    preferredProfileId = null,
                    profileForId = { id -> profileFromSnapshot(slotName, snapshot.vehicle, vin).copy(profileId = id) },
                    normalizedVin = vin,
                    conflicting = lookup.liveMatches.map { it.value },
                    origin = "BACKFILL_V1",
                    reasonCode = "DUPLICATE_LIVE_VIN",
                )
                true
            }
        }
    }

    /**
     * Saves the slot under its own profile and records an integrity event.
     * The preferred id is kept only if it is well formed and not taken yet.
     */
    private suspend fun isolateAndRecord(
        slotIndex: Int,
        preferredProfileId: String?,
        profileForId: (String) -> VehicleProfile,
        normalizedVin: String?,
        conflicting: List<String>,
        origin: String,
        reasonCode: String,
    ): VehicleProfileId {
        // Example: a preferred "X" that is well formed and has no row keeps "X". A null, malformed
        // or already stored id falls back to newProfileId. The check runs in the slot's
        // transaction together with the insert below.
        val id = if (preferredProfileId != null &&
            VehicleProfileIds.isWellFormed(preferredProfileId) &&
            profileDao.get(preferredProfileId) == null
        ) {
            VehicleProfileId(preferredProfileId)
        } else {
            newProfileId()
        }

        // Whatever profileForId returns, the id, VIN and updatedAt are forced here so the profile
        // matches the values passed to the insert.
        val profile = profileForId(id.value).copy(profileId = id.value, vin = normalizedVin, updatedAt = nowUtc())
        insertProfileAndLink(slotIndex, id, profile, normalizedVin, null)

        // The event is written after the profile and the link, in the same transaction. Its
        // conflict list is JSON-encoded after distinct(), so a repeated id appears only once.
        events.insert(
            IdentityIntegrityEvent(
                newEventId(),
                origin,
                reasonCode,
                normalizedVin,
                slotIndex,
                id.value,
                json.encodeToString(conflicting.distinct()),
                now(),
            )
        )
        return id
    }

    // Each call issues a new id, so two calls with the same metadata create two separate profiles.
    // The placeholder profileId in metadata is replaced.
    private suspend fun linkNewSaved(slotIndex: Int, vin: String?, metadata: VehicleProfile): VehicleProfileId {
        val id = newProfileId()
        val profile = metadata.copy(profileId = id.value, vin = vin, updatedAt = nowUtc())
        insertProfileAndLink(slotIndex, id, profile, vin, null)
        return id
    }

    private suspend fun insertProfileAndLink(
        slotIndex: Int,
        profileId: VehicleProfileId,
        profile: VehicleProfile,
        normalizedVin: String?,
        mergedIntoProfileId: VehicleProfileId?,
    ) {
        // The profile row is written first, then the slot link. If the slot row is gone,
        // linkExisting throws and the profile insert is rolled back with the transaction.
        saveProfile(profileId, profile, normalizedVin, mergedIntoProfileId)
        linkExisting(slotIndex, profileId)
    }

    /** Saves the embedded id without a VIN, merged into [target]. */
    private suspend fun insertTombstoneAlias(pid: VehicleProfileId, target: VehicleProfileId, embedded: VehicleProfile) {
        saveProfile(
            profileId = pid,
            profile = embedded.copy(profileId = pid.value, vin = null, updatedAt = nowUtc()),
            normalizedVin = null,
            mergedIntoProfileId = target,
        )
    }

    private suspend fun saveProfile(
        profileId: VehicleProfileId,
        profile: VehicleProfile,
        normalizedVin: String?,
        mergedIntoProfileId: VehicleProfileId?,
    ) {
        // A single now() reading fills both timestamp arguments, so they are equal on a newly
        // saved row.
        val timestamp = now()
        // The id and VIN are copied into the JSON again, so the serialized profile agrees with the
        // entity's id and VIN columns. This also holds for insertTombstoneAlias, which passes a
        // null VIN.
        val profileJson = json.encodeToString(profile.copy(profileId = profileId.value, vin = normalizedVin))
        profileDao.save(
            VehicleProfileEntity(
                profileId.value,
                normalizedVin,
                timestamp,
                profileJson,
                "SAVED",
                mergedIntoProfileId?.value,
                timestamp,
                null,
            )
        )
    }

    private suspend fun enrichExistingAndLink(
        slotIndex: Int,
        profileId: VehicleProfileId,
        embedded: VehicleProfile,
        incomingVin: String?,
    ) {
        // The row is read again here and the merge works on its stored JSON; a missing row throws
        // and fails the slot.
        val entity = profileDao.get(profileId.value)
            ?: error("Cannot enrich missing profile ${profileId.value}")
        val existing = json.decodeFromString<VehicleProfile>(entity.profileJson)
        val merged = mergeMissingProfileFields(existing, embedded, incomingVin)
        val timestamp = now()
        // Every column not named in copy is carried over from the stored entity. The VIN column is
        // normalized from the merged profile so it matches the JSON.
        profileDao.save(
            entity.copy(
                vin = normalizeVin(merged.vin),
                updatedAt = timestamp,
                profileJson = json.encodeToString(merged.copy(updatedAt = nowUtc())),
                lastSeenAt = timestamp,
            )
        )
        linkExisting(slotIndex, profileId)
    }

    /** Fills fields the existing profile lacks; user-edited profiles only gain a VIN. */
    private fun mergeMissingProfileFields(
        existing: VehicleProfile,
        incoming: VehicleProfile,
        incomingVin: String?,
    ): VehicleProfile {
        // A manually edited profile gets no field filling at all; only the VIN, its source and its
        // checksum status can still change.
        val fillMissing = !existing.manuallyEdited
        // filledFields names the fields that will take their value from incoming, so their
        // fieldSources and fieldProvenance entries can be carried along.
        val filledFields: Set<String> = if (fillMissing) {
            buildSet {
                // A field counts only when existing is null and incoming is not; a non-null
                // existing value is never replaced.
                fun addIfMissing(field: String, current: Any?, candidate: Any?) {
                    if (current == null && candidate != null) add(field)
                }
                // These names must match the keys used in fieldSources and fieldProvenance. A name
                // that differs would still get its value filled below but would lose its source
                // entry.
                addIfMissing("year", existing.year, incoming.year)
                addIfMissing("make", existing.make, incoming.make)
                addIfMissing("model", existing.model, incoming.model)
                addIfMissing("trim", existing.trim, incoming.trim)
                addIfMissing("series", existing.series, incoming.series)
                addIfMissing("bodyClass", existing.bodyClass, incoming.bodyClass)
                addIfMissing("vehicleType", existing.vehicleType, incoming.vehicleType)
                addIfMissing("driveType", existing.driveType, incoming.driveType)
                addIfMissing("engineLiters", existing.engineLiters, incoming.engineLiters)
                addIfMissing("engineCc", existing.engineCc, incoming.engineCc)
                addIfMissing("engineCylinders", existing.engineCylinders, incoming.engineCylinders)
                addIfMissing("engineConfiguration", existing.engineConfiguration, incoming.engineConfiguration)
                addIfMissing("engineModel", existing.engineModel, incoming.engineModel)
                addIfMissing("engineManufacturer", existing.engineManufacturer, incoming.engineManufacturer)
                addIfMissing("turbo", existing.turbo, incoming.turbo)
                addIfMissing("fuelTypePrimary", existing.fuelTypePrimary, incoming.fuelTypePrimary)
                addIfMissing("fuelTypeSecondary", existing.fuelTypeSecondary, incoming.fuelTypeSecondary)
                addIfMissing("electrificationLevel", existing.electrificationLevel, incoming.electrificationLevel)
                addIfMissing("transmissionStyle", existing.transmissionStyle, incoming.transmissionStyle)
                addIfMissing("transmissionSpeeds", existing.transmissionSpeeds, incoming.transmissionSpeeds)
                addIfMissing("plantCity", existing.plantCity, incoming.plantCity)
                addIfMissing("plantState", existing.plantState, incoming.plantState)
                addIfMissing("plantCountry", existing.plantCountry, incoming.plantCountry)
                addIfMissing("manufacturer", existing.manufacturer, incoming.manufacturer)
                addIfMissing("manufacturerId", existing.manufacturerId, incoming.manufacturerId)
            }
        } else {
            emptySet()
        }

        // Example: current null with candidate 2019 gives 2019 when filling is on and null when it
        // is off. Current 2018 stays 2018 either way.
        fun <T> choose(current: T?, candidate: T?): T? = current ?: if (fillMissing) candidate else null

        // Map plus keeps the existing keys and adds incoming ones only for filled fields. If
        // existing still holds an entry for a field whose value was null, the incoming entry
        // replaces it.
        val fieldSources = existing.fieldSources + incoming.fieldSources.filterKeys { it in filledFields }
        val fieldProvenance = existing.fieldProvenance + incoming.fieldProvenance.filterKeys { it in filledFields }
        val existingVin = normalizeVin(existing.vin)
        // The incoming checksum status is adopted only together with the incoming VIN, and the
        // incoming source only when existing has none.
        val vinFromIncoming = existingVin == null && incomingVin != null

        return existing.copy(
            vin = existingVin ?: incomingVin,
            vinSource = existing.vinSource ?: if (vinFromIncoming) incoming.vinSource else null,
            vinChecksumStatus = if (vinFromIncoming) incoming.vinChecksumStatus else existing.vinChecksumStatus,
            year = choose(existing.year, incoming.year),
            make = choose(existing.make, incoming.make),
            model = choose(existing.model, incoming.model),
            trim = choose(existing.trim, incoming.trim),
            series = choose(existing.series, incoming.series),
            bodyClass = choose(existing.bodyClass, incoming.bodyClass),
            vehicleType = choose(existing.vehicleType, incoming.vehicleType),
            driveType = choose(existing.driveType, incoming.driveType),
            engineLiters = choose(existing.engineLiters, incoming.engineLiters),
            engineCc = choose(existing.engineCc, incoming.engineCc),
            engineCylinders = choose(existing.engineCylinders, incoming.engineCylinders),
            engineConfiguration = choose(existing.engineConfiguration, incoming.engineConfiguration),
            engineModel = choose(existing.engineModel, incoming.engineModel),
            engineManufacturer = choose(existing.engineManufacturer, incoming.engineManufacturer),
            turbo = choose(existing.turbo, incoming.turbo),
            fuelTypePrimary = choose(existing.fuelTypePrimary, incoming.fuelTypePrimary),
            fuelTypeSecondary = choose(existing.fuelTypeSecondary, incoming.fuelTypeSecondary),
            electrificationLevel = choose(existing.electrificationLevel, incoming.electrificationLevel),
            transmissionStyle = choose(existing.transmissionStyle, incoming.transmissionStyle),
            transmissionSpeeds = choose(existing.transmissionSpeeds, incoming.transmissionSpeeds),
            plantCity = choose(existing.plantCity, incoming.plantCity),
            plantState = choose(existing.plantState, incoming.plantState),
            plantCountry = choose(existing.plantCountry, incoming.plantCountry),
            manufacturer = choose(existing.manufacturer, incoming.manufacturer),
            manufacturerId = choose(existing.manufacturerId, incoming.manufacturerId),
            fieldSources = fieldSources,
            fieldProvenance = fieldProvenance,
        )
    }

    // The slot is read again and saved with only profileId changed, so its other fields persist. A
    // vanished slot throws and fails the transaction.
    private suspend fun linkExisting(slotIndex: Int, profileId: VehicleProfileId) {
        val slot = slots.get(slotIndex) ?: error("Garage slot $slotIndex disappeared during backfill")
        slots.save(slot.copy(profileId = profileId.value))
    }

    // Builds a profile from the older flat snapshot and marks each present field as Manual in
    // fieldSources.
    private fun profileFromSnapshot(slotName: String, vehicle: VehicleSnapshot, normalizedVin: String?): VehicleProfile {
        // A year that is not a whole number, such as "2019a", becomes null and gets no source
        // entry.
        val year = vehicle.year?.toIntOrNull()
        val fieldSources = buildMap {
            if (year != null) put("year", FieldSource.Manual)
            if (!vehicle.make.isNullOrBlank()) put("make", FieldSource.Manual)
            if (!vehicle.model.isNullOrBlank()) put("model", FieldSource.Manual)
            if (!vehicle.trim.isNullOrBlank()) put("trim", FieldSource.Manual)
            // The snapshot's fuelType and engine map to fuelTypePrimary and engineModel, and the
            // source keys use those profile names.
            if (!vehicle.fuelType.isNullOrBlank()) put("fuelTypePrimary", FieldSource.Manual)
            if (!vehicle.engine.isNullOrBlank()) put("engineModel", FieldSource.Manual)
        }
        // With a VIN the source is RestoredBackup and the checksum status NotChecked; without one
        // the checksum status is NotApplicable.
        val vinSource = if (normalizedVin != null) VinSource.RestoredBackup else null
        val vinChecksumStatus =
            if (normalizedVin != null) VinChecksumStatus.NotChecked else VinChecksumStatus.NotApplicable

        // Every caller replaces the placeholder id before saving. The model falls back to the slot
        // name only when the snapshot model is null and the name is not blank.
        return VehicleProfile(
            profileId = "temporary-before-id-assignment",
            vin = normalizedVin,
            vinSource = vinSource,
            vinChecksumStatus = vinChecksumStatus,
            year = year,
            make = vehicle.make,
            model = vehicle.model ?: slotName.takeIf { it.isNotBlank() },
            trim = vehicle.trim,
            fuelTypePrimary = vehicle.fuelType,
            vehicleType = vehicle.vehicleType,
            engineModel = vehicle.engine,
            fieldSources = fieldSources,
            createdAt = nowUtc(),
            updatedAt = nowUtc(),
        )
    }

    // Used when the snapshot is unreadable. The slot name stands in as the model
    // when it is not blank.
    private fun minimalMeta(slotName: String): VehicleProfile =
        VehicleProfile(
            profileId = "temporary-before-id-assignment",
            vinChecksumStatus = VinChecksumStatus.NotApplicable,
            model = slotName.takeIf { it.isNotBlank() },
            createdAt = nowUtc(),
            updatedAt = nowUtc(),
        )

    // Example: " 1abc " becomes "1ABC", while null, empty or whitespace-only input gives null.
    // Locale.US keeps uppercasing the same whatever the device locale.
    private fun normalizeVin(raw: String?): String? =
        raw?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotBlank() }
}
