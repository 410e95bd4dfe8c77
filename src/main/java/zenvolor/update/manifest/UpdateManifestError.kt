/*
 * Describes each way an update manifest can be rejected as a typed value that carries the
 * offending input and a readable message. Callers can branch on the case or show the message
 * directly.
 */
package zenvolor.update.manifest

/**
 * The message is fixed when a case is constructed, built from that case's own fields. Because the
 * class is sealed, an exhaustive `when` must handle every case listed here.
 */
public sealed class UpdateManifestError(public val message: String) {
    public data class MalformedJson(val detail: String) :
        UpdateManifestError("Update manifest was not valid JSON: $detail")

    public data class UnsupportedSchemaVersion(val found: Int) :
        UpdateManifestError("Unsupported schema version: $found")

    public data class WrongPackageName(val found: String) :
        UpdateManifestError("Unexpected package name: $found")

    public data class InvalidVersionCode(val found: Long) :
        UpdateManifestError("versionCode must be a positive integer, found $found")

    public data class InvalidSha256(val reason: String) :
        UpdateManifestError("sha256 must be exactly 64 hex characters: $reason")

    public data class InvalidSizeBytes(val found: Long) :
        UpdateManifestError("sizeBytes must be positive and bounded, found $found")

    /**
     * Since `found` is a non-null `Long`, this case can only report a present value, never a
     * missing one.
     */
    public data class InvalidMinimumSupportedVersionCode(val found: Long) :
        UpdateManifestError("minimumSupportedVersionCode must be null or positive, found $found")

    public data class InvalidDownloadUrl(val reason: String) :
        UpdateManifestError("downloadUrl must be an HTTPS URL: $reason")

    public data class InvalidPublishedAt(val reason: String) :
        UpdateManifestError("publishedAt must be ISO-8601 with an offset or UTC designator: $reason")

    public data class TooManyReleaseNotes(val count: Int) :
        UpdateManifestError("Too many release notes: $count")

    public data class ReleaseNoteTooLong(val index: Int, val length: Int) :
        UpdateManifestError("Release note $index is too long: $length chars")

    /**
     * `field` names the absent key, and that name goes into the message unchanged.
     */
    public data class MissingField(val field: String) :
        UpdateManifestError("Missing required field: $field")
}
