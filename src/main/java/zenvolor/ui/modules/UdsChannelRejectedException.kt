/*
 * Wraps a UdsChannelFailure in an IllegalStateException whose message is the constant's name.
 */
package zenvolor.ui.modules

internal class UdsChannelRejectedException(
    val failure: UdsChannelFailure
) : IllegalStateException(failure.name)
