/*
 * Hands out GarageAutofillFlow objects tied to a fresh identity token; each begin replaces the
 * active token and cancel clears it, so earlier flows report not current.
 */
package zenvolor.garage

import zenvolor.entitlement.CommercialAdmission
import java.util.concurrent.atomic.AtomicReference

/** Single ownership point for the currently active autofill flow. */
class GarageAutofillFlowOwner {
    private val active = AtomicReference<Any?>()

    fun begin(
        index: Int,
        admission: CommercialAdmission?,
    ): GarageAutofillFlow {
        val token = Any()
        active.set(token)
        return GarageAutofillFlow(index, admission) { active.get() === token }
    }

    fun cancel() {
        active.set(null)
    }
}
