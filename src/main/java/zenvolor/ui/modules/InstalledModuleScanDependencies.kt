/*
 * Bundles the installed-module publication store and scan coordinator, plus an optional external
 * provider registration that defaults to null.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticProviderRegistration
import zenvolor.scanner.InstalledModulePublicationStore
import zenvolor.scanner.InstalledModuleScanCoordinator

data class InstalledModuleScanDependencies(
    val publicationStore: InstalledModulePublicationStore,
    val coordinator: InstalledModuleScanCoordinator,
    val externalVagRegistration: DiagnosticProviderRegistration? = null
)
