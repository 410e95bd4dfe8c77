package zenvolor.garage

import zenvolor.entitlement.CommercialAdmission

/**
 * Immutable scoped owner for one asynchronous garage autofill operation.
 */
class GarageAutofillFlow internal constructor(
    val index: Int,
    internal val admission: CommercialAdmission?,
    private val current: () -> Boolean,
) {
    /**
     * Reads the owner's live state, so this turns false once another flow begins or the owner is
     * cancelled.
     */
    fun isCurrent(): Boolean = current()
}
