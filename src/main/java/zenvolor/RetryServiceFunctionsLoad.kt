/*
 * Holds the request-id MutableState and, when invoked with no arguments, passes that same state
 * object to onServiceFunctionsRequestAction.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class RetryServiceFunctionsLoad(val serviceFunctionsRequestId: MutableState<*>) : Function0<Unit> {
    override fun invoke() {
        onServiceFunctionsRequestAction(serviceFunctionsRequestId)
    }

    companion object {
        @JvmStatic
        fun create(serviceFunctionsRequestId: MutableState<*>): RetryServiceFunctionsLoad {
            return RetryServiceFunctionsLoad(serviceFunctionsRequestId)
        }
    }
}
