/*
 * No-argument callback bound to one state holder; each invoke calls clearVinField with it and
 * returns whatever comes back.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class ClearVinField(@JvmField val state: MutableState<*>) : Function0<Any?> {

    override fun invoke(): Any? {
        return clearVinField(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): ClearVinField {
            return ClearVinField(state)
        }
    }
}
