/*
 * Three possible outcomes of loading build metadata: the parsed metadata, a missing or unreadable
 * source, or invalid contents.
 */
package zenvolor.build

internal sealed interface BuildMetadataLoadResult {
    data class Available(val metadata: BuildMetadata) : BuildMetadataLoadResult

    data class Unavailable(val reason: String) : BuildMetadataLoadResult

    data class Corrupt(val reason: String) : BuildMetadataLoadResult
}
