/*
 * Lists the ways publishing an installed module can fail; generation mismatches carry both the
 * expected value and the one actually found.
 */
package zenvolor.scanner

sealed interface InstalledModulePublishFailure : InstalledModulePublishResult {
    data class GenerationChangedBeforePublication(
        val expected: Long,
        val current: Long,
    ) : InstalledModulePublishFailure

    /**
     * A data object: one shared instance with no fields.
     */
    data object CommercialOwnerChangedBeforePublication : InstalledModulePublishFailure

    data class PublicationStateGenerationMismatch(
        val expected: Long,
        val observed: Long,
    ) : InstalledModulePublishFailure
}
