/*
 * Bundles one scan's generation, scan ID, presentation inputs, a publication-owner check and the
 * layered transaction to run against a dispatch ledger. Invalid input is rejected when the request
 * is built.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionLedger
import zenvolor.ui.modules.LayeredModuleScanTransaction

/**
 * Request to scan the installed modules of one physical generation.
 */
data class InstalledModuleScanRequest(
    val generation: Long,
    val scanId: String,
    val presentationInputs: InstalledModulePresentationInputs,
    val isPublicationOwnerCurrent: () -> Boolean = { true },
    val executeLayerTransaction: suspend (PhysicalDispatchAdmissionLedger) -> LayeredModuleScanTransaction.Result,
) {
    init {
        // A generation of zero or less makes require throw IllegalArgumentException.
        require(generation > 0) { "Installed-module scans require a positive physical generation." }
        // The generation must equal facts.connectionSessionId. For example, generation 3 needs a
        // session ID of 3, and anything else throws IllegalArgumentException.
        require(generation == presentationInputs.facts.connectionSessionId) {
            "The request and presentation inputs must describe the same physical generation."
        }
        require(scanId.isNotBlank()) { "Installed-module scans require a nonblank scan ID." }
    }
}
