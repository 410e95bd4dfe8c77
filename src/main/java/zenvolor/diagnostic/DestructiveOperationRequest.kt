/*
 * Identifies a destructive operation by id and name for guard evaluation.
 */
package zenvolor.diagnostic

data class DestructiveOperationRequest(val operationId: String, val operationName: String)
