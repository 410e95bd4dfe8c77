/*
 * Result of resolving an adapter: either a polling identity or an endpoint that needs a user slot.
 */
package zenvolor.bt

sealed interface InstanceResolution {
    data class Resolved(val identity: AdapterPollingIdentity) : InstanceResolution
    data class RequiresUserSlot(val endpoint: String) : InstanceResolution
}
