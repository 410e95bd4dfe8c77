/*
 * Decides whether a drive recording may keep accepting data for the datalogging feature. admit
 * reads the revocation generation before admitting, then keeps the instance only if an immediate
 * acceptsNewData check passes. Later checks compare fresh access against that generation and the
 * admission's user and auth epoch, and any failed check stops acceptance for good.
 */
package zenvolor.drive

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.EffectiveAccess
import zenvolor.entitlement.FeatureGatekeeper

internal class RecordingCommercialLifetime private constructor(
    private val gate: FeatureGatekeeper,
    private val admission: CommercialAdmission?,
    private val generation: Long,
) {
    private enum class State { ACCEPTING, CLOSING, CLOSED }

    private var state = State.ACCEPTING

    @Synchronized
    fun acceptsNewData(): Boolean {
        // Once the state is CLOSING or CLOSED no further check runs, so a single failure is final.
        if (state != State.ACCEPTING) return false
        val source = gate as? CommercialAccessSource
        val accepted = if (source == null) {
            gate.isAllowed(feature)
        } else {
            val current = admission
            if (current == null || !source.isCurrent(current)) {
                false
            } else {
                val access: EffectiveAccess = source.evaluateNow()
                access.revocationGeneration == generation &&
                    access.userId == current.userId &&
                    access.authEpoch == current.authEpoch &&
                    feature in access.allowedFeatures
            }
        }
        if (!accepted) state = State.CLOSING
        return accepted
    }

    @Synchronized
    fun closeAdmission() {
        state = State.CLOSED
    }

    companion object {
        val feature = ZenvoLorFeature.MINOR_RECENT_DRIVE_DATALOGGING

        fun admit(gate: FeatureGatekeeper): RecordingCommercialLifetime? {
            val source = gate as? CommercialAccessSource
            // This is read before admit, so a revocation during admission leaves the generations
            // unequal and the first check fails.
            val generationBefore = source?.revocationGeneration ?: 0L
            val admission = source?.admit(feature)
            // A plain gatekeeper only needs isAllowed, while a commercial source also needs a
            // non-null admission.
            val allowed = gate.isAllowed(feature) && (source == null || admission != null)
            if (!allowed) return null
            return RecordingCommercialLifetime(gate, admission, generationBefore)
                .takeIf { it.acceptsNewData() }
        }
    }
}
