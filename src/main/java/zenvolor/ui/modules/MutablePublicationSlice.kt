/*
 * Exposes one field of a shared ModulesPublicationUiState flow as a read-write property and as its
 * own StateFlow, using the supplied read and write projections.
 */
package zenvolor.ui.modules

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

internal class MutablePublicationSlice<T>(
    private val source: MutableStateFlow<ModulesPublicationUiState>,
    private val read: (ModulesPublicationUiState) -> T,
    private val write: (ModulesPublicationUiState, T) -> ModulesPublicationUiState,
) {
    var value: T
        get() = read(source.value)
        set(value) = source.update { write(it, value) }

    fun asStateFlow(): StateFlow<T> = ProjectedStateFlow(source, read)
}
