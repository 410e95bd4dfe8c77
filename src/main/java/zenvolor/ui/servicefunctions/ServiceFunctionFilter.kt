/*
 * Four options for filtering service functions: ALL, or a single support category.
 */
package zenvolor.ui.servicefunctions

enum class ServiceFunctionFilter {
    ALL,
    SUPPORTED,
    UNSPECIFIED,
    BLOCKED
}
