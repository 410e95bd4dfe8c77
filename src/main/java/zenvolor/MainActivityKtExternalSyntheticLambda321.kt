/*
 * Wraps a single mutable state. A no-argument call forwards it to a target function and returns
 * the value that function produces.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda321`(mutableState: MutableState<*>?) : Function0<Any?> {
    @JvmField
    val `f$0`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$xBM9cv2STGhdRjhri3_Hf4VsugE`(`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>?): `MainActivityKt$$ExternalSyntheticLambda321` {
            return `MainActivityKt$$ExternalSyntheticLambda321`(mutableState)
        }
    }
}
