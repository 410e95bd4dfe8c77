/*
 * Builds UpdateCheckViewModel from a fixed repository and installed version code when a
 * ViewModelProvider asks.
 */
package zenvolor.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Manual [ViewModelProvider.Factory] that wires an [UpdateRepository] into
 * [UpdateCheckViewModel].
 */
class UpdateCheckViewModelFactory(
    private val repository: UpdateRepository,
    private val installedVersionCode: Long
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so requesting another ViewModel type fails with
        // ClassCastException where the result is used.
        return UpdateCheckViewModel(repository, installedVersionCode) as T
    }
}
