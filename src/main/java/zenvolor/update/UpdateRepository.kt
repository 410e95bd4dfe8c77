/*
 * Runs one update check against a single manifest URL. It fetches the manifest through the client,
 * parses the raw JSON, and passes a valid manifest to UpdatePolicy to compare against the
 * installed version code. Each branch records a diagnostic event under the "update" category
 * before returning an UpdateCheckResult. Fetch exceptions other than cancellation become a NETWORK
 * failure. Manifest errors are mapped to failure stages by stageFor.
 */
package zenvolor.update

import zenvolor.report.DiagnosticEventLog
import zenvolor.update.manifest.UpdateManifestError
import zenvolor.update.manifest.UpdateManifestParser
import zenvolor.update.manifest.UpdateManifestResult
import java.util.concurrent.CancellationException

class UpdateRepository(
    private val client: UpdateManifestClient,
    private val manifestUrl: String
) {
    suspend fun checkForUpdates(installedVersionCode: Long): UpdateCheckResult {
        record("update_check_started", "source=website_manifest; installedVersionCode=$installedVersionCode")
        // CancellationException is rethrown so coroutine cancellation still propagates. Any other
        // exception is folded into NetworkFailure with a fixed message, so the exception's own
        // text never reaches the result.
        return when (val response = try { client.fetch(manifestUrl) } catch (error: CancellationException) { throw error } catch (e: Exception) { UpdateFetchResult.NetworkFailure("manifest request failed") }) {
            is UpdateFetchResult.NetworkFailure -> {
                record("manifest_request_failed", "failureStage=NETWORK")
                UpdateCheckResult.Failed(UpdateFailureStage.NETWORK, response.message)
            }
            is UpdateFetchResult.HttpFailure -> {
                record("manifest_request_failed", "failureStage=HTTP; statusCode=${response.statusCode}")
                UpdateCheckResult.Failed(UpdateFailureStage.HTTP, "HTTP ${response.statusCode}")
            }
            is UpdateFetchResult.Success -> {
                // One manifest describes exactly one candidate, so the count is fixed at 1.
                record("manifest_request_succeeded", "candidateCount=1")
                when (val parsed = UpdateManifestParser.parse(response.rawJson)) {
                    is UpdateManifestResult.Invalid -> {
                        val stage = stageFor(parsed.error)
                        record("manifest_rejected", "failureStage=$stage")
                        UpdateCheckResult.Failed(stage, parsed.error.message)
                    }
                    is UpdateManifestResult.Valid -> {
                        val manifest = parsed.manifest
                        record("candidate_parsed", "candidateVersionCode=${manifest.versionCode}")
                        // UpdatePolicy is expected to return only UpdateAvailable or UpToDate. A
                        // Failed result here throws IllegalStateException through error() rather
                        // than being returned.
                        UpdatePolicy.evaluate(installedVersionCode, manifest).also { result ->
                            when (result) {
                                is UpdateCheckResult.UpdateAvailable -> record("candidate_selected", "installedVersionCode=$installedVersionCode; candidateVersionCode=${manifest.versionCode}")
                                is UpdateCheckResult.UpToDate -> record("candidate_rejected", "reason=not_newer; installedVersionCode=$installedVersionCode; candidateVersionCode=${manifest.versionCode}")
                                is UpdateCheckResult.Failed -> error("UpdatePolicy cannot return Failed")
                            }
                        }
                    }
                }
            }
        }
    }

    private fun record(message: String, detail: String) = DiagnosticEventLog.record("update", message, detail)

    /**
     * Only malformed JSON, an unsupported schema version and a wrong package name get their own
     * stages. Every other manifest error falls into MANIFEST_VALIDATION.
     */
    private fun stageFor(error: UpdateManifestError): UpdateFailureStage = when (error) {
        is UpdateManifestError.MalformedJson -> UpdateFailureStage.MANIFEST_PARSE
        is UpdateManifestError.UnsupportedSchemaVersion -> UpdateFailureStage.UNSUPPORTED_SCHEMA
        is UpdateManifestError.WrongPackageName -> UpdateFailureStage.WRONG_PACKAGE
        else -> UpdateFailureStage.MANIFEST_VALIDATION
    }
}
