/*
 * Builds a manifest JSON object from ManifestGenerationArgs plus a fixed schema version and
 * package name, encodes it as pretty-printed text, then parses that text back through
 * UpdateManifestParser. Only text the parser accepts is returned as Success; otherwise the
 * parser's error is wrapped in Rejected, so all field checks are left to the parser.
 */
package zenvolor.update.manifest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Generates a validated ZenvoLor release manifest JSON document.
 * Uses kotlinx.serialization, then validates through [UpdateManifestParser].
 */
object ManifestGenerator {

    private val prettyJson = Json { prettyPrint = true }

    fun generate(args: ManifestGenerationArgs): ManifestGenerationResult {
        val json = buildJsonObject {
            put("schemaVersion", UpdateManifestContract.SUPPORTED_SCHEMA_VERSION)
            put("packageName", UpdateManifestContract.EXPECTED_PACKAGE_NAME)
            put("versionName", args.versionName)
            put("versionCode", args.versionCode)
            put("downloadUrl", args.downloadUrl)
            put("sha256", args.sha256)
            put("sizeBytes", args.sizeBytes)
            put("publishedAt", args.publishedAt)
            put("releaseNotes", JsonArray(
                args.releaseNotes.map { JsonPrimitive(it) }
            ))
            put("required", args.required)
            // A missing minimum version is written as an explicit JSON null, so the key is always
            // present.
            put(
                "minimumSupportedVersionCode",
                args.minimumSupportedVersionCode?.let { JsonPrimitive(it) }
                    ?: JsonNull
            )
        }

        val rawJson = prettyJson.encodeToString(JsonObject.serializer(), json)

        // The string returned on success is exactly the one the parser checked, so the file Main
        // writes matches what was validated.
        return when (val result = UpdateManifestParser.parse(rawJson)) {
            is UpdateManifestResult.Valid -> ManifestGenerationResult.Success(rawJson)
            is UpdateManifestResult.Invalid -> ManifestGenerationResult.Rejected(result.error)
        }
    }
}
