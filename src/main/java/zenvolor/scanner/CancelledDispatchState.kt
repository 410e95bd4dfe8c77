/*
 * Names the two dispatch states a cancelled scan can carry.
 */
package zenvolor.scanner

enum class CancelledDispatchState {
    CANCELLED_BEFORE_SEND,
    CANCELLED_DISPATCH_AMBIGUOUS
}
