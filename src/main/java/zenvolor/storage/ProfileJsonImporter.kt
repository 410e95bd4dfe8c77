package zenvolor.storage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads a profile export (the JSON form of [ProfileExportData]). Only [SUPPORTED_VERSION] is
 * accepted; a missing version counts as 1, the default of [ProfileExportData.version].
 */
object ProfileJsonImporter {
    const val SUPPORTED_VERSION = 1

    sealed class ImportResult {
        data class Success(val data: ProfileExportData) : ImportResult()
        data class ParseError(val message: String) : ImportResult()
        data class VersionMismatch(val foundVersion: Int, val supportedVersion: Int) : ImportResult()
    }

    fun import(json: String): ImportResult {
        val root = runCatching { Json.parseToJsonElement(json).jsonObject }
            .getOrElse { return ImportResult.ParseError("Not a JSON object: ${it.message}") }
        val version = root["version"]?.let { (it as? JsonPrimitive)?.intOrNull }
            ?: if (root.containsKey("version")) return ImportResult.ParseError("version is not a number") else 1
        if (version != SUPPORTED_VERSION) return ImportResult.VersionMismatch(version, SUPPORTED_VERSION)
        return runCatching {
            ProfileExportData(
                version = version,
                profileId = root.requiredString("profileId"),
                profileName = root.requiredString("profileName"),
                vehicleCategoryName = (root["vehicleCategoryName"] as? JsonPrimitive)?.contentOrNull,
                layoutTypeName = root.requiredString("layoutTypeName"),
                customSlotSignals = (root["customSlotSignals"] as? JsonObject).orEmpty()
                    .mapValues { (_, signals) -> signals.jsonArray.map { it.jsonPrimitive.content } },
                exportedAt = (root["exportedAt"] as? JsonPrimitive)?.longOrNull
                    ?: error("exportedAt is missing"),
            )
        }.fold(
            onSuccess = { ImportResult.Success(it) },
            onFailure = { ImportResult.ParseError(it.message ?: "Malformed profile export") },
        )
    }

    private fun JsonObject.requiredString(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull ?: error("$key is missing")
}
