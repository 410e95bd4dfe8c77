/*
 * Bundles an ownership work item with its physical dispatch request and the admitted UDS request
 * context as one immutable value.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.OwnershipWorkItem
import com.welrivex.dashobd.layers.PhysicalDispatchRequest
import com.welrivex.dashobd.uds.AdmittedUdsRequestContext

internal data class PreparedRequest(
    val workItem: OwnershipWorkItem,
    val request: PhysicalDispatchRequest,
    val context: AdmittedUdsRequestContext,
)
