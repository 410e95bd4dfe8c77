/*
 * Applies each published module snapshot to a ModulesViewModel's UI state while holding the
 * model's uiOperationLock. When the authoritative generation changes, the global scan owner and
 * all module operation owners are dropped and scanning is marked stopped before the state is
 * replaced.
 */
package zenvolor.ui.modules

import zenvolor.scanner.InstalledModulePublicationSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class PublicationSnapshotCollector(
    private val model: ModulesViewModel,
) : FlowCollector<InstalledModulePublicationSnapshot> {
    override suspend fun emit(
        snapshot: InstalledModulePublicationSnapshot,
    ) {
        synchronized(model.uiOperationLock) {
            val generationChanged = snapshot.authoritativeGeneration != model.observedPublicationGeneration
            if (generationChanged) {
                model.observedPublicationGeneration = snapshot.authoritativeGeneration
                model.globalScanOwner = null
                model.legacyModuleOperationOwners.clear()
                model.moduleOperationOwners.clear()
                model._isScanning.value = false
            }
            val current = snapshot.current
            // A null current snapshot keeps the existing state unless the generation changed, in
            // which case an empty state for the new generation is published.
            if (current != null) {
                model._publicationUiState.value = model.toModulesPublicationUiState(current)
            } else if (generationChanged) {
                model._publicationUiState.value =
                    ModulesPublicationUiState.empty(snapshot.authoritativeGeneration)
            }
        }
    }
}
