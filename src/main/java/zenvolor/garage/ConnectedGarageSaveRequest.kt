/*
 * Bundles an optional admission with a callback reporting whether the request is still current.
 */
package zenvolor.garage

import zenvolor.entitlement.CommercialAdmission

class ConnectedGarageSaveRequest(
    internal val admission: CommercialAdmission?,
    private val current: () -> Boolean
) {
    internal fun isCurrent(): Boolean = current()
}
