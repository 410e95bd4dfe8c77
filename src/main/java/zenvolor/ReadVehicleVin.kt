/*
 * Captures a context, a coroutine scope, a presenter and two state holders, so that a no-argument
 * call can run startVinScan.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.ui.vin.VinAutofillPresenter
import kotlinx.coroutines.CoroutineScope

class ReadVehicleVin(
    @JvmField val context: Context,
    @JvmField val scope: CoroutineScope,
    @JvmField val state: MutableState<*>,
    @JvmField val presenter: VinAutofillPresenter,
    @JvmField val state1: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The state holders sit in different positions, with state before presenter and state1
        // last. Both are MutableState<*>, so mixing them up would not be caught by the compiler.
        return startVinScan(context, scope, state, presenter, state1)
    }

    companion object {
        @JvmStatic
        fun create(
            context: Context,
            scope: CoroutineScope,
            state: MutableState<*>,
            presenter: VinAutofillPresenter,
            state1: MutableState<*>
        ): ReadVehicleVin {
            return ReadVehicleVin(context, scope, state, presenter, state1)
        }
    }
}
