/*
 * Turns each new VIN string into a call to onVinChanged with the captured state and scope, so the
 * string is the only input that changes per call.
 */
package zenvolor

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class ChangeVinText(
    @JvmField val state: State<*>,
    @JvmField val scope: CoroutineScope
) : Function1<String, Any?> {

    override fun invoke(p1: String): Any? {
        return onVinChanged(state, scope, p1)
    }

    companion object {
        @JvmStatic
        fun create(state: State<*>, scope: CoroutineScope): ChangeVinText {
            return ChangeVinText(state, scope)
        }
    }
}
