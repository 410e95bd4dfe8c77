/*
 * Captures a BoxScope, a read-only state and a context. Every no-argument invoke passes all three,
 * in that order, to showVinStatus and returns its result.
 */
package zenvolor

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.State

class ShowVinStatus(
    @JvmField val scope: BoxScope,
    @JvmField val state: State<*>,
    @JvmField val context: Context
) : Function0<Any?> {

    override fun invoke(): Any? {
        return showVinStatus(scope, state, context)
    }

    companion object {
        @JvmStatic
        fun create(scope: BoxScope, state: State<*>, context: Context): ShowVinStatus {
            return ShowVinStatus(scope, state, context)
        }
    }
}
