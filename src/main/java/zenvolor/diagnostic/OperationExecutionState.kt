/*
 * Describes an operation's lifecycle: idle, running with its name and whether it may be cancelled,
 * or finishing with only its name.
 */
package zenvolor.diagnostic

public sealed interface OperationExecutionState {
    public data object Idle : OperationExecutionState

    public data class Running(
        val operationName: String,
        val cancellationAllowed: Boolean,
    ) : OperationExecutionState

    public data class Finishing(
        val operationName: String,
    ) : OperationExecutionState
}
