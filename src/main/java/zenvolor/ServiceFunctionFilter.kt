/*
 * Four choices for filtering service functions: all, supported, unspecified or blocked.
 */
package zenvolor

enum class ServiceFunctionFilter {
    ALL,
    SUPPORTED,
    UNSPECIFIED,
    BLOCKED
}
