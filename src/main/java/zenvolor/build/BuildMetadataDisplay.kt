/*
 * Turns a metadata load result into one display string, labelling failure reasons as Unavailable
 * or Corrupt.
 */
package zenvolor.build

internal fun BuildMetadataLoadResult.displayValue(): String = when (this) {
    is BuildMetadataLoadResult.Available -> metadata.compiledAt
    is BuildMetadataLoadResult.Unavailable -> "Unavailable: $reason"
    is BuildMetadataLoadResult.Corrupt -> "Corrupt: $reason"
}
