/*
 * Captures a ClearFlowStep, a two-argument callback, a mutable state and a DtcSnapshot in a
 * no-argument function object. Its invoke forwards them to one target function in constructor
 * order and returns that function's result.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import com.welrivex.dashobd.logging.DtcSnapshot

class `MainActivityKt$$ExternalSyntheticLambda302`(
    clearFlowStep: ClearFlowStep?,
    function2: Function2<*, *, *>?,
    mutableState: MutableState<*>?,
    dtcSnapshot: DtcSnapshot?
) : Function0<Any?> {
    @JvmField
    val `f$0`: ClearFlowStep? = clearFlowStep
    @JvmField
    val `f$1`: Function2<*, *, *>? = function2
    @JvmField
    val `f$2`: MutableState<*>? = mutableState
    @JvmField
    val `f$3`: DtcSnapshot? = dtcSnapshot

    /**
     * The same four references are passed on every call, so repeated invocations hand the target
     * the same state and snapshot objects.
     */
    override fun invoke(): Any? {
        return `$r8$lambda$I6R0zRy8yYvE_9ZOPNtrrPGfvqE`(`f$0`, `f$1`, `f$2`, `f$3`)
    }

    companion object {
        @JvmStatic
        fun create(
            clearFlowStep: ClearFlowStep?,
            function2: Function2<*, *, *>?,
            mutableState: MutableState<*>?,
            dtcSnapshot: DtcSnapshot?
        ): `MainActivityKt$$ExternalSyntheticLambda302` {
            return `MainActivityKt$$ExternalSyntheticLambda302`(clearFlowStep, function2, mutableState, dtcSnapshot)
        }
    }
}
