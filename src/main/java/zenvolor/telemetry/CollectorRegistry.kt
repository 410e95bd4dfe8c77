/*
 * Loads a collector registry from raw JSON bytes and answers whether collectors, signals, vehicle
 * attributes and context ids are allowed. The private constructor leaves parse as the only way in.
 * Parse accepts the bytes only when their SHA-256 matches one of six fixed digests and the
 * declared registry_version is the one paired with that digest. The lookup tables are built once
 * at construction, and every query afterwards is a pure membership test against them.
 */
package zenvolor.telemetry

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.Charsets

/**
 * The fields are read eagerly, so a missing top-level key fails construction with
 * NoSuchElementException.
 */
class CollectorRegistry private constructor(private val source: JsonObject) {
    val version: Int = source.getValue("registry_version").jsonPrimitive.int
    private val versions = source.getValue("collector_versions").jsonObject
    /**
     * associateBy keeps the last entry when two signals share an id; vehicle attributes behave the
     * same way.
     */
    private val signals =
        source.getValue("signals").jsonArray.associateBy { it.jsonObject.getValue("id").jsonPrimitive.int }
    private val attrs =
        source.getValue("vehicle_attributes").jsonArray.associateBy { it.jsonObject.getValue("id").jsonPrimitive.int }
    private val units = source.getValue("units").jsonArray.map { it.jsonObject.getValue("id").jsonPrimitive.int }.toSet()
    private val context = source.getValue("context_ids").jsonObject

    /**
     * An unknown collector gives false. For example, collector "x" listed with [1, 2] allows
     * version 2 but rejects version 3.
     */
    fun allows(collector: String, collectorVersion: Int) =
        versions[collector]?.jsonArray?.any { it.jsonPrimitive.int == collectorVersion } == true

    /**
     * The unit must be both in the registry-wide unit set and in this signal's unit_ids. A
     * mismatched definition_version fails even when the protocol and address match.
     */
    fun signal(id: Int, definitionVersion: Int, unit: Int, protocol: Int, address: Int): Boolean {
        val item = signals[id]?.jsonObject ?: return false
        return definitionVersion == item.getValue("definition_version").jsonPrimitive.int &&
            unit in units &&
            item.getValue("unit_ids").jsonArray.any { it.jsonPrimitive.int == unit } &&
            item.getValue("protocol_ids").jsonArray.any { it.jsonPrimitive.int == protocol } &&
            item.getValue("address_class_ids").jsonArray.any { it.jsonPrimitive.int == address }
    }

    /**
     * Applies the same id, version, protocol and address checks as signal but ignores units.
     */
    fun signalKnown(
        id: Int,
        definitionVersion: Int,
        protocol: Int,
        address: Int,
    ): Boolean {
        val item = signals[id]?.jsonObject ?: return false
        return definitionVersion == item.getValue("definition_version").jsonPrimitive.int &&
            item.getValue("protocol_ids").jsonArray.any {
                it.jsonPrimitive.int == protocol
            } && item.getValue("address_class_ids").jsonArray.any {
                it.jsonPrimitive.int == address
            }
    }

    fun attribute(id: Int, valueId: Int): Boolean {
        // An attribute with no values array is treated like an unknown id.
        val values = attrs[id]?.jsonObject?.get("values")?.jsonArray ?: return false
        return values.any { it.jsonObject.getValue("id").jsonPrimitive.int == valueId }
    }

    fun contextId(field: String, id: Int): Boolean {
        val values = context[field]?.jsonArray ?: return false
        return values.any { it.jsonObject.getValue("id").jsonPrimitive.int == id }
    }

    companion object {
        /**
         * Each digest pairs with the registry_version of the same suffix, as checked in parse.
         */
        const val REVIEWED_SHA256_V1 =
            "679ac16d6c6da74144fb93975f123e6a5bf2e6d982e823a2df99ae31d4eecc87"
        const val REVIEWED_SHA256_V2 =
            "736488c3d4dcb6b7432c14837d4666bc2e7debd8c81853fc70f996d1cdc37313"
        const val REVIEWED_SHA256_V3 =
            "bfa565d49b173d7af7dfbc048273881d61813fad3d58a2b055347e6445892be7"
        const val REVIEWED_SHA256_V4 =
            "74357c6d6411ff154cd4ed8ca9c18ba1a97868d500c380cc9eb08330f8b1ed80"
        const val REVIEWED_SHA256_V5 =
            "d68b66a4ed1a7d7bfebc0ec2121b2eaa625cbe8ad419588906c11f263cfffce2"
        const val REVIEWED_SHA256_V6 =
            "b258de51b741ed25c86d65593cc84fb0de1e26cfe802aa4392b325d402d39026"

        fun parse(bytes: ByteArray): CollectorRegistry {
            // Hashing happens before any JSON parsing, so unlisted bytes fail with
            // "registry_drift" without being parsed.
            val digest = TelemetryWire.sha256(bytes)
            require(
                digest in setOf(
                    REVIEWED_SHA256_V1,
                    REVIEWED_SHA256_V2,
                    REVIEWED_SHA256_V3,
                    REVIEWED_SHA256_V4,
                    REVIEWED_SHA256_V5,
                    REVIEWED_SHA256_V6,
                ),
            ) { "registry_drift" }
            val source = TelemetryWire.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
            val version = source.getValue("registry_version").jsonPrimitive.int
            // A listed digest paired with any other version fails this check; for example, the V3
            // digest passes only with version 3.
            require(
                (digest == REVIEWED_SHA256_V1 && version == 1) ||
                    (digest == REVIEWED_SHA256_V2 && version == 2) ||
                    (digest == REVIEWED_SHA256_V3 && version == 3) ||
                    (digest == REVIEWED_SHA256_V4 && version == 4) ||
                    (digest == REVIEWED_SHA256_V5 && version == 5) ||
                    (digest == REVIEWED_SHA256_V6 && version == 6),
            )
            // Only wire schema 1 is accepted, whatever the registry version.
            require(source.getValue("wire_schema_version").jsonPrimitive.int == 1)
            return CollectorRegistry(source)
        }
    }
}
