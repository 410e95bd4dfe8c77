/*
 * One graph sample, with isError flagging a reading that did not parse as a number.
 */
package zenvolor.ui.state

data class PidGraphPoint(
    val value: Float,
    val isError: Boolean
)
