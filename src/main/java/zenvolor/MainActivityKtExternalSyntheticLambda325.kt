/*
 * Wraps a one-argument callback as a function taking an AppLanguage. Invoke casts the argument,
 * lets null through, and passes the callback and the language to its target function.
 */
package zenvolor

import com.welrivex.dashobd.i18n.AppLanguage

class `MainActivityKt$$ExternalSyntheticLambda325`(function1: Function1<*, *>?) : Function1<Any?, Any?> {
    @JvmField
    val `f$0`: Function1<*, *>? = function1

    override fun invoke(obj: Any?): Any? {
        return `$r8$lambda$ipkE1mc3As_2fis_EBz9s8S8xIU`(`f$0`, obj as AppLanguage?)
    }

    companion object {
        @JvmStatic
        fun create(function1: Function1<*, *>?): `MainActivityKt$$ExternalSyntheticLambda325` {
            return `MainActivityKt$$ExternalSyntheticLambda325`(function1)
        }
    }
}
