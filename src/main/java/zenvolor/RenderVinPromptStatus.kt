/*
 * Fits the Function2<Composer, Int> shape and passes the captured state, then the Composer and Int
 * it receives, to renderPrompt.
 */
package zenvolor

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class RenderVinPromptStatus(@JvmField val state: MutableState<*>) : Function2<Composer, Int, Any?> {

    override fun invoke(p1: Composer, p2: Int): Any? {
        return renderPrompt(state, p1, p2)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): RenderVinPromptStatus {
            return RenderVinPromptStatus(state)
        }
    }
}
