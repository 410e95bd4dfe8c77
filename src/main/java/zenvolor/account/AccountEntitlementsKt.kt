/*
 * Parses a JSON object into AccountEntitlements, throwing on malformed or inconsistent payloads,
 * and separately checks an existing value against an expected account id. Both paths require a
 * canonical UUID id, only PLUS and LIVE products, flags matching the product list, and LIVE only
 * with PLUS.
 */
package zenvolor.account

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * UUID.toString gives the lowercase full form, so an uppercase id or a short form such as
 * 1-1-1-1-1 fails the equality, and unparseable input maps to false.
 */
internal fun isCanonicalAccountId(id: String): Boolean =
    runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)

// Only PLUS and LIVE are known products, the flags must match them, and LIVE requires PLUS.
internal fun AccountEntitlements.isValidFor(id: String): Boolean =
    userId == id &&
        isCanonicalAccountId(id) &&
        products.all { it == "PLUS" || it == "LIVE" } &&
        plus == ("PLUS" in products) &&
        live == ("LIVE" in products) &&
        (!live || plus)

internal fun JsonObject.toAccountEntitlements(): AccountEntitlements {
    val userId = requiredString("userId")
    // Unlike isCanonicalAccountId, a non-UUID id here throws instead of returning false.
    require(UUID.fromString(userId).toString() == userId)
    val entitlements = getValue("entitlements").jsonObject
    val plus = entitlements.requiredBoolean("plus")
    val live = entitlements.requiredBoolean("live")
    val products = entitlements.getValue("products").jsonArray.map {
        val value = (it as? JsonPrimitive) ?: error("invalid product")
        require(value.isString && value.content in setOf("PLUS", "LIVE"))
        value.content
    }
    // Duplicate names are rejected: ["PLUS","PLUS"] has list size 2 but set size 1.
    require(products.size == products.toSet().size)
    val productSet = products.toSet()
    require(plus == ("PLUS" in productSet))
    require(live == ("LIVE" in productSet))
    require(!live || plus)
    return AccountEntitlements(
        userId = userId,
        plus = plus,
        live = live,
        products = productSet,
        evaluatedAt = Instant.parse(entitlements.requiredString("evaluatedAt")),
    )
}

private fun JsonObject.requiredString(name: String): String {
    val value = (this[name] as? JsonPrimitive) ?: error("missing field")
    require(value.isString)
    return value.content
}

private fun JsonObject.requiredBoolean(name: String): Boolean {
    val value = (this[name] as? JsonPrimitive) ?: error("missing field")
    // booleanOrNull would also accept a quoted "true", so string primitives are refused first.
    require(!value.isString)
    return value.booleanOrNull ?: error("invalid boolean")
}
