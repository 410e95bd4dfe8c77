/*
 * Enumerates how a module operation ended, from cancellation before sending through completion or
 * a failure category.
 */
package com.welrivex.dashobd.layers

enum class ModuleOperationExecution {
    CANCELLED_BEFORE_SEND,
    CANCELLED_DISPATCH_AMBIGUOUS,
    COMPLETED,
    TIMED_OUT,
    PARSE_FAILED,
    DENIED,
    TRANSPORT_FAILED,
}
