/*
 * Declares two route sanity policy values with no attached behavior.
 */
package zenvolor.diagnostic.layers

enum class RouteSanityPolicy {
    LEGACY_MODE_01,
    TASK11_ADAPTER_ONLY,
}
