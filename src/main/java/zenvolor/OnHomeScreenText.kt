/*
 * Binds a Context into a one-argument function object that forwards to onHomeScreenText.
 */
package zenvolor

import android.content.Context

class OnHomeScreenText(@JvmField val context: Context) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        // The cast throws for a null or non-String argument.
        return onHomeScreenText(context, value as String)
    }

    companion object {
        @JvmStatic
        fun create(context: Context): OnHomeScreenText =
            OnHomeScreenText(context)
    }
}
