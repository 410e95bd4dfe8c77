/*
 * Binds a color set, a typography set and five mutable states to a two-argument function object
 * used as composable content. On invoke, the first argument is cast to Composer and the second to
 * Int. The target function then receives the seven captured values followed by those two, and its
 * result is returned.
 */
package zenvolor

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorTypography

class `MainActivityKt$$ExternalSyntheticLambda306`(
    zenvoLorColors: ZenvoLorColors?,
    zenvoLorTypography: ZenvoLorTypography?,
    mutableState: MutableState<*>?,
    mutableState2: MutableState<*>?,
    mutableState3: MutableState<*>?,
    mutableState4: MutableState<*>?,
    mutableState5: MutableState<*>?
) : Function2<Any?, Any?, Any?> {
    /**
     * All seven are kept as references, so the target reads the shared states as they stand at
     * each call, not as they stood at capture time.
     */
    @JvmField
    val `f$0`: ZenvoLorColors? = zenvoLorColors
    @JvmField
    val `f$1`: ZenvoLorTypography? = zenvoLorTypography
    @JvmField
    val `f$2`: MutableState<*>? = mutableState
    @JvmField
    val `f$3`: MutableState<*>? = mutableState2
    @JvmField
    val `f$4`: MutableState<*>? = mutableState3
    @JvmField
    val `f$5`: MutableState<*>? = mutableState4
    @JvmField
    val `f$6`: MutableState<*>? = mutableState5

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Null arguments pass both casts; an argument of any other type throws ClassCastException
        // and the target is never reached.
        return `$r8$lambda$z9VkkJ6_LJr0lOzE1uAU8S68gm0`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, obj as Composer?, obj2 as Int?)
    }

    companion object {
        @JvmStatic
        fun create(
            zenvoLorColors: ZenvoLorColors?,
            zenvoLorTypography: ZenvoLorTypography?,
            mutableState: MutableState<*>?,
            mutableState2: MutableState<*>?,
            mutableState3: MutableState<*>?,
            mutableState4: MutableState<*>?,
            mutableState5: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda306` {
            return `MainActivityKt$$ExternalSyntheticLambda306`(zenvoLorColors, zenvoLorTypography, mutableState, mutableState2, mutableState3, mutableState4, mutableState5)
        }
    }
}
