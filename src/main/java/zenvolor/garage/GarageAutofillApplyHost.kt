/*
 * Writes a vehicle-profile patch into a stored garage slot by loading and decoding the slot,
 * merging the patch into its profile, saving that profile and rewriting the slot with it and its
 * legacy vehicle snapshot. Both apply overloads go through applyOwned, and the flow overload also
 * stops the write once that GarageAutofillFlow is no longer current. Staleness and the commercial
 * check run before the Room transaction opens and again after each step inside it, and a failure
 * after that is thrown as Abort so the transaction does not commit.
 */
package zenvolor.garage

import androidx.room.withTransaction
import com.welrivex.dashobd.vin.VehicleProfileMerger
import com.welrivex.dashobd.vin.VehicleProfilePatch
import zenvolor.db.AppDatabase
import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.vehicle.VehicleProfileRepository
import kotlinx.datetime.Clock

/**
 * Applies a profile patch to a garage slot inside one database transaction,
 * with or without an owning autofill flow.
 */
class GarageAutofillApplyHost(
    private val database: AppDatabase,
    private val garage: GarageRepository,
    private val profiles: VehicleProfileRepository,
    gatekeeper: FeatureGatekeeper,
    private val nowUtc: () -> String = {
        Clock.System.now().toString()
    },
) {
    // Carries a non-Completed result out of the transaction block; throwing it makes
    // withTransaction roll back, and the catch at the end returns the carried result.
    private class Abort(
        val result: CommercialActionResult<GarageSnapshot>,
    ) : RuntimeException()

    private val commercial = GarageCommercialPolicy(gatekeeper)

    suspend fun apply(
        index: Int,
        patch: VehicleProfilePatch,
        resolutions: Map<String, Boolean>,
        admission: CommercialAdmission?,
    ): CommercialActionResult<GarageSnapshot> =
        applyOwned(
            index,
            patch,
            resolutions,
            admission,
            owner = null,
        )

    suspend fun apply(
        flow: GarageAutofillFlow,
        patch: VehicleProfilePatch,
        resolutions: Map<String, Boolean>,
    ): CommercialActionResult<GarageSnapshot> =
        applyOwned(
            flow.index,
            patch,
            resolutions,
            flow.admission,
            owner = flow,
        )

    private suspend fun applyOwned(
        index: Int,
        patch: VehicleProfilePatch,
        resolutions: Map<String, Boolean>,
        admission: CommercialAdmission?,
        owner: GarageAutofillFlow?,
    ): CommercialActionResult<GarageSnapshot> {
        /**
         * Null means the write may go on. An owner that is no longer current wins with
         * STALE_ACTION before the commercial check; with no owner only commercial.check decides.
         */
        fun blocked() =
            if (owner?.isCurrent() == false) {
                CommercialActionResult.Rejected(
                    CommercialActionRejection.STALE_ACTION,
                )
            } else {
                commercial.check(admission)
            }
        blocked()?.let { return it }
        return try {
            database.withTransaction {
            // A missing slot, or a slot without a profile, returns INVALID_INPUT normally before
            // anything is written.
            val slot = garage.loadSlot(index)
                ?: return@withTransaction CommercialActionResult.Rejected(
                    CommercialActionRejection.INVALID_INPUT,
                )
            blocked()?.let { throw Abort(it) }
            val snapshot = garage.decodeSnapshot(slot)
            val current = snapshot.vehicleProfile
                ?: return@withTransaction CommercialActionResult.Rejected(
                    CommercialActionRejection.INVALID_INPUT,
                )
            // The timestamp comes from the injected nowUtc, which by default is an ISO-8601
            // instant string; only the merged profile is kept from the merger result.
            val merged = VehicleProfileMerger.apply(
                current,
                patch,
                nowUtc = nowUtc(),
                resolutions = resolutions,
            ).merged
            blocked()?.let { throw Abort(it) }
            val savedProfile = profiles.save(merged)
            blocked()?.let { throw Abort(it) }
            val updated = snapshot.copy(
                vehicle = savedProfile.toLegacyVehicleSnapshot(snapshot.vehicle),
                vehicleProfile = savedProfile,
            )
            // Blocked and Rejected from the slot save both become Abort, so the transaction does
            // not commit.
            when (
                val saved = garage.saveAutofilledSlot(
                    index,
                    slot.name,
                    updated,
                    admission,
                )
            ) {
                is CommercialActionResult.Completed -> Unit
                is CommercialActionResult.Blocked -> throw Abort(saved)
                is CommercialActionResult.Rejected ->
                    throw Abort(saved)
            }
            // Final check before commit, so a flow cancelled or an admission revoked during the
            // saves still undoes them.
            blocked()?.let { throw Abort(it) }
            CommercialActionResult.Completed(updated)
        }
        } catch (abort: Abort) {
            abort.result
        }
    }
}
