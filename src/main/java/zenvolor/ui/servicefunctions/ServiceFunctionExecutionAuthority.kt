/*
 * Ties an execution to an identity, provider and connection generation; defaults stand for an
 * unresolved vehicle.
 */
package zenvolor.ui.servicefunctions

data class ServiceFunctionExecutionAuthority(
    val resolvedIdentity: String = "unresolved-vehicle",
    val providerId: String = "service-function-step-runner",
    val connectionGeneration: Long = 0L
)
