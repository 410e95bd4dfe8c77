package zenvolor.account

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Throws IllegalStateException on any Failure and discards its contents.
 */
internal fun <T> ApiResult<T>.valueOrThrow(): T = when (this) {
    is ApiResult.Success -> value
    is ApiResult.Failure -> throw IllegalStateException("expected successful API response")
}

private fun JsonObject.toRemoteAccount() = RemoteAccount(
    id = string("id"),
    email = string("email"),
    display = string("display"),
    hasUsablePassword = boolean("has_usable_password"),
)

private fun JsonObject.objectValue(name: String): JsonObject? =
    this[name] as? JsonObject

private fun JsonObject.dataArray(name: String): JsonArray? =
    this[name] as? JsonArray

/**
 * Throws if the field is absent, not a primitive, or JSON null.
 */
private fun JsonObject.string(name: String): String =
    stringOrNull(name) ?: throw IllegalArgumentException("missing response field")

private fun JsonObject.stringOrNull(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull

/**
 * Anything other than exactly "true" or "false" reads as false, including absence, null, or
 * "True".
 */
private fun JsonObject.boolean(name: String): Boolean =
    (this[name] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull() ?: false

/**
 * Matches either a top-level "error" string or any object in "errors" whose "code" equals code.
 */
private fun JsonObject.hasError(code: String): Boolean =
    (this["error"] as? JsonPrimitive)?.contentOrNull == code ||
        (this["errors"] as? JsonArray)?.any { error ->
            (error as? JsonObject)?.stringOrNull("code") == code
        } == true

private fun JsonObject.hasFlow(id: String): Boolean =
    (this["flows"] as? JsonArray)?.any { flow ->
        (flow as? JsonObject)?.stringOrNull("id") == id
    } == true
