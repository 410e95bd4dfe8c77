/*
 * Captures a title String and exposes serviceFunctionsTitleContent as a function taking a Composer
 * and an Int, passing that String first. The title is fixed at construction, so a different title
 * needs a new instance.
 */
package zenvolor

import androidx.compose.runtime.Composer

class RenderServiceFunctionsTitle(val serviceFunctionsInDevCodesTitleText: String) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, it: Int) {
        serviceFunctionsTitleContent(serviceFunctionsInDevCodesTitleText, composer, it)
    }

    companion object {
        @JvmStatic
        fun create(serviceFunctionsInDevCodesTitleText: String): RenderServiceFunctionsTitle {
            return RenderServiceFunctionsTitle(serviceFunctionsInDevCodesTitleText)
        }
    }
}
