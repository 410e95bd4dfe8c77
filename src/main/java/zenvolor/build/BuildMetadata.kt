/*
 * Holds the compiled-at timestamp string read from the build metadata asset.
 */
package zenvolor.build

internal data class BuildMetadata(val compiledAt: String)
