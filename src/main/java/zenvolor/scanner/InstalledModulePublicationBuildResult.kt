/*
 * Wraps a publication build as either a finished state or a typed rejection.
 */
package zenvolor.scanner

sealed interface InstalledModulePublicationBuildResult {
    data class Built(val state: InstalledModulePublicationState) : InstalledModulePublicationBuildResult
    data class Rejected(val failure: InstalledModulePublicationBuildFailure) : InstalledModulePublicationBuildResult
}
