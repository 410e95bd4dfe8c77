@file:Suppress("UNCHECKED_CAST")

package zenvolor

import androidx.compose.runtime.MutableState

// Members the MainActivity forwarders call. ZenvoLorMainNavigation itself, which creates the
// states these act on, is still to come here.

/** VIN autofill: drops the last autofill error. */
internal fun clearAutofillError(state: MutableState<*>) {
    (state as MutableState<String?>).value = null
}

internal fun toggleExpanded(state: MutableState<*>) {
    val expanded = state as MutableState<Boolean>
    expanded.value = !expanded.value
}

/** VIN autofill: marks a lookup as started, before its result arrives. */
internal fun setAutofillPending(state: MutableState<*>) {
    (state as MutableState<Boolean>).value = true
}

internal fun clearVinField(state: MutableState<*>) {
    (state as MutableState<String>).value = ""
}

internal fun openAutofillDialog(state: MutableState<*>) {
    (state as MutableState<Boolean>).value = true
}

internal fun closeAutofillDialog(state: MutableState<*>) {
    (state as MutableState<Boolean>).value = false
}
