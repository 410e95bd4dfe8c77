/*
 * Binds the load-error MutableState to serviceFunctionsLoadErrorContent. The result is a function
 * taking a Composer and an Int that passes the state first and the composer and Int after it.
 */
package zenvolor

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class RenderServiceFunctionsLoadError(val serviceFunctionsInDevCodesLoadError: MutableState<*>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, it: Int) {
        // The state object is passed, not its value, so the content function reads its contents
        // itself.
        serviceFunctionsLoadErrorContent(serviceFunctionsInDevCodesLoadError, composer, it)
    }

    companion object {
        @JvmStatic
        fun create(serviceFunctionsInDevCodesLoadError: MutableState<*>): RenderServiceFunctionsLoadError {
            return RenderServiceFunctionsLoadError(serviceFunctionsInDevCodesLoadError)
        }
    }
}
