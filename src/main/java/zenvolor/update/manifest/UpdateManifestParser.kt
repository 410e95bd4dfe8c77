/*
 * Turns raw update-manifest JSON text into an UpdateManifestResult through a fixed chain of
 * checks, stopping at the first failure. A scan of the raw text rejects repeated top-level keys
 * before any parsing. The text is then parsed into a JsonObject, checked so that numeric and
 * boolean fields are not JSON strings, and decoded into RawUpdateManifest, whose fields may be
 * null. validate then checks each field in turn, so only one error is ever reported, and any
 * exception raised while parsing or decoding becomes MalformedJson.
 */
package zenvolor.update.manifest

import java.net.URI
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses and validates update manifests through [parse].
 *
 * Validation is strict and deterministic: unknown fields are tolerated, but every required field
 * must be present and well-formed, numeric and boolean fields must use real JSON numbers and
 * booleans (string-typed values are rejected rather than coerced), and duplicate top-level keys
 * are rejected. No randomness, no clock.
 */
object UpdateManifestParser {

    /**
     * Extra fields in a manifest are skipped during decoding instead of failing it.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /** Fields whose JSON values must be real numbers/booleans. */
    private val NUMERIC_OR_BOOLEAN_FIELDS = setOf(
        "schemaVersion", "versionCode", "sizeBytes", "minimumSupportedVersionCode", "required",
    )

    fun parse(rawJson: String): UpdateManifestResult {
        // This runs on the raw text, before parsing, and gives a fixed reason rather than an
        // exception name.
        if (rawJson.hasDuplicateTopLevelKeys()) {
            return UpdateManifestResult.Invalid(UpdateManifestError.MalformedJson("duplicate top-level key"))
        }

        val element = try {
            json.parseToJsonElement(rawJson)
        } catch (e: Exception) {
            // Any parser exception is reported by its class name; the fallback covers classes that
            // have no simple name.
            return UpdateManifestResult.Invalid(UpdateManifestError.MalformedJson(e::class.simpleName ?: "decode failure"))
        }
        // A top-level array or primitive parses without error but is rejected here.
        val obj = element as? JsonObject
            ?: return UpdateManifestResult.Invalid(UpdateManifestError.MalformedJson("expected a JSON object"))

        // Reject string-typed values for fields that must be numeric or boolean.
        for (field in NUMERIC_OR_BOOLEAN_FIELDS) {
            // An absent field yields null and passes, and JSON null is not a string, so only
            // values like "versionCode": "12" are rejected; missing fields are reported later by
            // validate.
            val value = obj[field]
            if (value is JsonPrimitive && value.isString) {
                return UpdateManifestResult.Invalid(
                    UpdateManifestError.MalformedJson("field '$field' has an unexpected JSON type"),
                )
            }
        }

        val raw = try {
            // A value of the wrong shape that the serializer cannot accept fails here and is also
            // reported as MalformedJson.
            json.decodeFromJsonElement(RawUpdateManifest.serializer(), obj)
        } catch (e: Exception) {
            return UpdateManifestResult.Invalid(UpdateManifestError.MalformedJson(e::class.simpleName ?: "decode failure"))
        }

        return validate(raw)
    }

    /** True if any top-level object key appears more than once. Strings are skipped as opaque tokens. */
    private fun String.hasDuplicateTopLevelKeys(): Boolean {
        // Braces and brackets share one depth counter, so depth 1 means directly inside the
        // outermost container: in {"a":1,"b":{"a":2}} the inner "a" sits at depth 2 and is
        // ignored, while {"a":1,"a":2} returns true.
        val seen = HashSet<String>()
        var depth = 0
        var i = 0
        val n = length
        while (i < n) {
            when (val c = this[i]) {
                '{' -> { depth++; i++ }
                '}' -> { depth--; i++ }
                '[' -> { depth++; i++ }
                ']' -> { depth--; i++ }
                '"' -> {
                    val start = i + 1
                    i = start
                    while (i < n) {
                        when (this[i]) {
                            '\\' -> i += 2
                            '"' -> break
                            else -> i++
                        }
                    }
                    // For an unterminated string the scan stops at n, and this keeps the substring
                    // bounds in range.
                    val endQuote = i.coerceAtMost(n)
                    // A string counts as a key only at depth 1 and when the next non-whitespace
                    // character is a colon; string values at that depth are skipped.
                    val isKey = depth == 1 && run {
                        var k = endQuote + 1
                        while (k < n && this[k].isWhitespace()) k++
                        k < n && this[k] == ':'
                    }
                    if (isKey) {
                        // Keys are compared as raw text, so two spellings that use different
                        // escapes for the same name are treated as different keys.
                        val key = substring(start, endQuote)
                        if (!seen.add(key)) return true
                    }
                    i++ // step past the closing quote
                }
                else -> i++
            }
        }
        return false
    }

    /**
     * Fields are checked in this fixed order, and the first failure is returned.
     */
    private fun validate(raw: RawUpdateManifest): UpdateManifestResult {
        val schemaVersion = raw.schemaVersion
            ?: return invalid(UpdateManifestError.MissingField("schemaVersion"))
        if (schemaVersion != UpdateManifestContract.SUPPORTED_SCHEMA_VERSION) {
            return invalid(UpdateManifestError.UnsupportedSchemaVersion(schemaVersion))
        }

        val packageName = raw.packageName
            ?: return invalid(UpdateManifestError.MissingField("packageName"))
        if (packageName != UpdateManifestContract.EXPECTED_PACKAGE_NAME) {
            return invalid(UpdateManifestError.WrongPackageName(packageName))
        }

        val versionName = raw.versionName
            ?: return invalid(UpdateManifestError.MissingField("versionName"))
        // A blank name is reported the same way as an absent one.
        if (versionName.isBlank()) {
            return invalid(UpdateManifestError.MissingField("versionName"))
        }

        val versionCode = raw.versionCode
            ?: return invalid(UpdateManifestError.MissingField("versionCode"))
        if (versionCode <= 0) return invalid(UpdateManifestError.InvalidVersionCode(versionCode))

        val downloadUrl = raw.downloadUrl
            ?: return invalid(UpdateManifestError.MissingField("downloadUrl"))
        httpsUrlProblem(downloadUrl)?.let { return invalid(UpdateManifestError.InvalidDownloadUrl(it)) }

        val sha256 = raw.sha256
            ?: return invalid(UpdateManifestError.MissingField("sha256"))
        if (!UpdateManifestContract.isValidSha256(sha256)) {
            return invalid(UpdateManifestError.InvalidSha256("expected 64 hex characters, got length ${sha256.length}"))
        }

        val sizeBytes = raw.sizeBytes
            ?: return invalid(UpdateManifestError.MissingField("sizeBytes"))
        // The accepted range runs from 1 up to and including MAX_SIZE_BYTES.
        if (sizeBytes <= 0 || sizeBytes > UpdateManifestContract.MAX_SIZE_BYTES) {
            return invalid(UpdateManifestError.InvalidSizeBytes(sizeBytes))
        }

        val publishedAt = raw.publishedAt
            ?: return invalid(UpdateManifestError.MissingField("publishedAt"))
        // The timestamp is only checked here; the original string is stored unchanged.
        if (!publishedAt.isValidIso8601WithOffset()) {
            return invalid(UpdateManifestError.InvalidPublishedAt("not ISO-8601 with an offset/UTC designator"))
        }

        // Absent notes become an empty list. The note count is checked before any note's length,
        // and the index reported is zero-based.
        val releaseNotes = raw.releaseNotes.orEmpty()
        if (releaseNotes.size > UpdateManifestContract.MAX_RELEASE_NOTES) {
            return invalid(UpdateManifestError.TooManyReleaseNotes(releaseNotes.size))
        }
        releaseNotes.forEachIndexed { index, note ->
            if (note.length > UpdateManifestContract.MAX_RELEASE_NOTE_LENGTH) {
                // Because forEachIndexed is inline, this return exits validate itself, not just
                // the lambda.
                return invalid(UpdateManifestError.ReleaseNoteTooLong(index, note.length))
            }
        }

        // required defaults to false. The minimum version code may stay null; only its sign is
        // checked, and it is not compared with versionCode.
        val required = raw.required ?: false
        val minimumSupportedVersionCode = raw.minimumSupportedVersionCode
        if (minimumSupportedVersionCode != null && minimumSupportedVersionCode <= 0) {
            return invalid(UpdateManifestError.InvalidMinimumSupportedVersionCode(minimumSupportedVersionCode))
        }

        // Only the hash is normalized on output; the other values pass through as decoded.
        return UpdateManifestResult.Valid(
            UpdateManifest(
                schemaVersion = schemaVersion,
                packageName = packageName,
                versionName = versionName,
                versionCode = versionCode,
                downloadUrl = downloadUrl,
                sha256 = UpdateManifestContract.normalizeSha256(sha256),
                sizeBytes = sizeBytes,
                publishedAt = publishedAt,
                releaseNotes = releaseNotes,
                required = required,
                minimumSupportedVersionCode = minimumSupportedVersionCode,
            ),
        )
    }

    private fun invalid(error: UpdateManifestError): UpdateManifestResult.Invalid =
        UpdateManifestResult.Invalid(error)

    /** Returns a reason if [url] is not an acceptable https URL, or null when it is. */
    private fun httpsUrlProblem(url: String): String? {
        val uri = try {
            // Malformed syntax makes the constructor throw, which is caught as an invalid URI.
            URI(url)
        } catch (e: Exception) {
            return "not a valid URI"
        }
        // A relative URI has a null scheme, which the nullable equals treats as unequal, so it
        // gets this reason.
        if (!uri.scheme.equals("https", ignoreCase = true)) return "scheme must be https"
        if (uri.host.isNullOrBlank()) return "missing host"
        return null
    }

    private fun String.isValidIso8601WithOffset(): Boolean =
        try {
            // A time with no offset or zone designator fails to parse and yields false.
            OffsetDateTime.parse(this)
            true
        } catch (e: DateTimeParseException) {
            false
        }
}
