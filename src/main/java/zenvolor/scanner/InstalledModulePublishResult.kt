/*
 * Root of publish outcomes: success wraps the resulting publication state, and
 * InstalledModulePublishFailure supplies the failure cases.
 */
package zenvolor.scanner

sealed interface InstalledModulePublishResult {
    data class Published(val state: InstalledModulePublicationState) : InstalledModulePublishResult
}
