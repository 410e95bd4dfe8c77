/*
 * Bundles seven values into a no-argument function object: a context, a one-argument callback, a
 * box layout scope, two read-only states, a DtcSnapshot and a mutable state. Invoking it hands all
 * seven to one target function, unchanged and in field order f$0 to f$6, and returns that
 * function's result.
 */
package zenvolor

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrivex.dashobd.logging.DtcSnapshot

class `MainActivityKt$$ExternalSyntheticLambda301`(
    context: Context?,
    function1: Function1<*, *>?,
    boxScope: BoxScope?,
    state: State<*>?,
    state2: State<*>?,
    dtcSnapshot: DtcSnapshot?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Context? = context
    @JvmField
    val `f$1`: Function1<*, *>? = function1
    @JvmField
    val `f$2`: BoxScope? = boxScope
    @JvmField
    val `f$3`: State<*>? = state
    @JvmField
    val `f$4`: State<*>? = state2
    @JvmField
    val `f$5`: DtcSnapshot? = dtcSnapshot
    @JvmField
    val `f$6`: MutableState<*>? = mutableState

    /**
     * Any of the seven may be null, because every field is nullable and nothing here checks them;
     * the target receives each value as stored.
     */
    override fun invoke(): Any? {
        return `$r8$lambda$Zl_PPM9qySixts53IRDMczi1T_M`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`)
    }

    companion object {
        @JvmStatic
        fun create(
            context: Context?,
            function1: Function1<*, *>?,
            boxScope: BoxScope?,
            state: State<*>?,
            state2: State<*>?,
            dtcSnapshot: DtcSnapshot?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda301` {
            return `MainActivityKt$$ExternalSyntheticLambda301`(context, function1, boxScope, state, state2, dtcSnapshot, mutableState)
        }
    }
}
