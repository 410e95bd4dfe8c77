/*
 * Reasons a service function run can be refused, carried by Blocked.
 */
package zenvolor.diagnostic

enum class ServiceFunctionExecutionBlock {
    COMMERCIAL_ACCESS_REQUIRED,
    EXPERT_MODE_REQUIRED,
    UNAUTHORIZED,
    PRECONDITIONS_FAILED,
    COVERAGE_UNAVAILABLE,
    NO_CONFIRMATION,
    VERIFICATION_REQUIRED
}
