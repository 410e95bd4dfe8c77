package zenvolor

import androidx.compose.runtime.MutableState

/**
 * Zero-argument callback bound to one request-id state. Every call forwards that same state.
 */
class MainActivityLambda246(val serviceFunctionsRequestId: MutableState<*>) : Function0<Unit> {
    override fun invoke() {
        onServiceFunctionsRequestAction(serviceFunctionsRequestId)
    }

    companion object {
        @JvmStatic
        fun create(serviceFunctionsRequestId: MutableState<*>): MainActivityLambda246 {
            return MainActivityLambda246(serviceFunctionsRequestId)
        }
    }
}
