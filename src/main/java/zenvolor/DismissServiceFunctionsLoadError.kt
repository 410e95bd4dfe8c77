/*
 * Turns the load-error MutableState into a no-argument callback that passes that state to
 * onServiceFunctionsLoadErrorAction whenever it is invoked.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class DismissServiceFunctionsLoadError(val serviceFunctionsInDevCodesLoadError: MutableState<*>) : Function0<Unit> {
    override fun invoke() {
        // The same state reference goes out on every call.
        onServiceFunctionsLoadErrorAction(serviceFunctionsInDevCodesLoadError)
    }

    companion object {
        @JvmStatic
        fun create(serviceFunctionsInDevCodesLoadError: MutableState<*>): DismissServiceFunctionsLoadError {
            return DismissServiceFunctionsLoadError(serviceFunctionsInDevCodesLoadError)
        }
    }
}
