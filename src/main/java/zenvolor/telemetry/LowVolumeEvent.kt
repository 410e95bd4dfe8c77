/*
 * Models a closed set of low-volume telemetry events. Each one carries a collector id, a collector
 * version, a source kind and a confidence basis, plus a JSON payload that data() builds from its
 * constructor fields. Some variants derive source kind and confidence basis from a status-like
 * string when they are constructed. Null optional fields and empty collections are left out of the
 * payload rather than written as null or as an empty array. Instances are immutable and share no
 * state, so callers may read the metadata and call data() in any order.
 */
package zenvolor.telemetry

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Being sealed, a when over this type can list every variant and be exhaustive without an else
 * branch.
 */
sealed interface LowVolumeEvent {
    val collectorId: String
    /**
     * Defaults to 1 through a getter. Module, DtcScan, InternalError and Service override it to 2,
     * and every other variant reports 1.
     */
    val collectorVersion: Int get() = 1
    val sourceKind: String
    val confidenceBasis: String
    /**
     * Builds a fresh object on each call. None of the variants put collectorId, sourceKind or
     * confidenceBasis into it, so callers must send those alongside the payload.
     */
    fun data(): JsonObject

    /**
     * The metadata vals are declared in the class body, not the primary constructor, so equals,
     * hashCode and copy depend only on the four constructor fields.
     */
    data class Adapter(
        val adapterInstanceId: String,
        val transport: String,
        val firmwareFamilyId: Int?,
        val capabilityIds: Set<Int>,
    ) : LowVolumeEvent {
        override val collectorId: String = "adapter_observation"
        override val sourceKind: String = "adapter_probe"
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("adapter_instance_id", adapterInstanceId)
            put("transport", transport)
            // Both values are constants, so every Adapter payload reports protocol 1 and a
            // supported probe, whatever the inputs.
            put("protocol_id", 1)
            put("probe_result", "supported")
            firmwareFamilyId?.let { put("firmware_family_id", it) }
            if (capabilityIds.isNotEmpty()) {
                // Sorting makes the output deterministic: the set {7, 2, 5} is written as [2, 5,
                // 7]. An empty set drops the key entirely.
                put("capability_ids", JsonArray(capabilityIds.sorted().map(::JsonPrimitive)))
            }
        }
    }

    data class Module(
        val moduleId: String,
        val protocolId: Int,
        val addressClassId: Int,
        val responseStatus: String,
        val capabilityIds: Set<Int> = emptySet(),
        val moduleRoleId: Int? = null,
    ) : LowVolumeEvent {
        override val collectorId: String = "module_observation"
        /**
         * Overrides the interface default of 1.
         */
        override val collectorVersion: Int = 2
        /**
         * The comparison is exact. Only "present" yields ecu_response, and any other string,
         * including "Present", yields app_state. It is computed once at construction, which is
         * consistent because responseStatus is a val.
         */
        override val sourceKind: String =
            if (responseStatus == "present") "ecu_response" else "app_state"
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("module_id", moduleId)
            put("protocol_id", protocolId)
            put("address_class_id", addressClassId)
            put("response_status", responseStatus)
            moduleRoleId?.let { put("module_role_id", it) }
            if (capabilityIds.isNotEmpty()) {
                put("capability_ids", JsonArray(capabilityIds.sorted().map(::JsonPrimitive)))
            }
        }
    }

    data class VehicleAssertion(
        val vehicleInstanceId: String,
        val attributeId: Int,
        val registryValueId: Int,
        val source: String,
        val confidence: Double,
        val revision: Int = 1,
    ) : LowVolumeEvent {
        override val collectorId: String = "vehicle_assertion"
        /**
         * Source kind and confidence basis are both decided by the same test. "user_confirmed"
         * gives user_confirmed and user_statement, while any other source gives decoder and
         * decoded.
         */
        override val sourceKind: String =
            if (source == "user_confirmed") "user_confirmed" else "decoder"
        override val confidenceBasis: String =
            if (source == "user_confirmed") "user_statement" else "decoded"
        override fun data(): JsonObject = buildJsonObject {
            put("vehicle_instance_id", vehicleInstanceId)
            put("attribute_id", attributeId)
            put("value_kind", "registry")
            put("registry_value_id", registryValueId)
            put("source", source)
            // Written as given, with no clamping or range check in this class.
            put("confidence", confidence)
            put("assertion_revision", revision)
        }
    }

    data class Signal(
        val moduleId: String,
        val signalId: Int,
        val sampleIndex: Long,
        val pollStartElapsedMs: Long,
        val pollEndElapsedMs: Long,
        val sampleAgeMs: Long,
        val normalizedValue: Double?,
        val unitId: Int?,
        val quality: String,
        val protocolId: Int = 1,
        val addressClassId: Int = 1,
    ) : LowVolumeEvent {
        override val collectorId: String = "signal_sample"
        /**
         * "valid" and "no_data" both count as ECU responses. Any other quality string falls back
         * to app_state.
         */
        override val sourceKind: String = when (quality) {
            "valid", "no_data" -> "ecu_response"
            else -> "app_state"
        }
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("module_id", moduleId)
            put("signal_id", signalId)
            // The definition version is fixed at 1, and value_origin below is always "observed".
            put("signal_definition_version", 1)
            put("sample_index", sampleIndex)
            put("poll_start_elapsed_ms", pollStartElapsedMs)
            put("poll_end_elapsed_ms", pollEndElapsedMs)
            put("sample_age_ms", sampleAgeMs)
            put("quality", quality)
            put("value_origin", "observed")
            put("protocol_id", protocolId)
            put("address_class_id", addressClassId)
            // A null value or unit omits its key, so consumers must treat a missing
            // normalized_value as absent rather than as zero.
            normalizedValue?.let { put("normalized_value", it) }
            unitId?.let { put("unit_id", it) }
        }
    }

    data class ConnectionHealth(
        val phase: String,
        val status: String,
        val transport: String,
        val durationMs: Long,
        val retryCount: Int,
        val dropCount: Int,
        val protocolId: Int,
        val errorCodeId: Int? = null,
    ) : LowVolumeEvent {
        override val collectorId: String = "connection_health"
        override val sourceKind: String = "app_state"
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("phase", phase)
            put("status", status)
            put("transport", transport)
            put("protocol_id", protocolId)
            put("duration_ms", durationMs)
            put("retry_count", retryCount)
            put("drop_count", dropCount)
            // The error code is included only when one was supplied.
            errorCodeId?.let { put("error_code_id", it) }
        }
    }

    data class DtcScan(
        val moduleId: String,
        val mode: String,
        val status: String,
        val observation: String,
        val code: String? = null,
    ) : LowVolumeEvent {
        override val collectorId: String = "dtc_scan"
        override val collectorVersion: Int = 2
        /**
         * Only a status of exactly "complete" is attributed to the ECU. Partial or failed scans
         * are reported as app_state.
         */
        override val sourceKind: String =
            if (status == "complete") "ecu_response" else "app_state"
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("module_id", moduleId)
            // The DTC standard is a constant written on every scan event.
            put("dtc_standard", "sae_j2012")
            put("scan_mode", mode)
            put("scan_status", status)
            put("observation", observation)
            // The code key appears only when a code was given, so a scan with no code carries just
            // its mode, status and observation.
            code?.let { put("dtc_code", it) }
        }
    }

    data class InternalError(
        val errorCodeId: Int,
        val componentId: Int,
        val lifecyclePhaseId: Int,
        val severity: String,
        val crash: Boolean,
        val exceptionClassId: Int? = null,
        val stackSymbolIds: List<Int> = emptyList(),
        val occurrenceCount: Int = 1,
        val loggerDropCount: Int = 0,
        val queueEvictedChunkCount: Int = 0,
        val occurrenceElapsedMs: Long? = null,
        val appVersionCodeAtOccurrence: Int? = null,
    ) : LowVolumeEvent {
        override val collectorId: String = "internal_error"
        override val collectorVersion: Int = 2
        override val sourceKind: String = "app_state"
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("error_code_id", errorCodeId)
            put("component_id", componentId)
            put("lifecycle_phase_id", lifecyclePhaseId)
            put("severity", severity)
            put("crash", crash)
            // The three counters are always present, defaulting to 1, 0 and 0 when not supplied.
            put("occurrence_count", occurrenceCount)
            put("logger_drop_count", loggerDropCount)
            put("queue_evicted_chunk_count", queueEvictedChunkCount)
            // Each nullable context field is written only when it is set.
            occurrenceElapsedMs?.let { put("occurrence_elapsed_ms", it) }
            appVersionCodeAtOccurrence?.let {
                put("app_version_code_at_occurrence", it)
            }
            exceptionClassId?.let { put("exception_class_id", it) }
            if (stackSymbolIds.isNotEmpty()) {
                // Unlike the capability sets, stack symbols keep their list order and any
                // duplicates, because they are mapped without sorting.
                put("stack_symbol_ids", JsonArray(stackSymbolIds.map(::JsonPrimitive)))
            }
        }
    }

    data class Service(
        val moduleId: String,
        val operationId: Int,
        val state: String,
        val result: String,
        val durationMs: Long,
    ) : LowVolumeEvent {
        override val collectorId: String = "service_outcome"
        override val collectorVersion: Int = 2
        override val sourceKind: String = "app_state"
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("module_id", moduleId)
            put("operation_id", operationId)
            put("state", state)
            put("result", result)
            put("duration_ms", durationMs)
        }
    }

    data class RepairAction(
        val componentId: Int,
        val actionId: Int,
        val selectedEpisodeId: String,
        val issueResult: String,
        val dtcReturnStatus: String,
    ) : LowVolumeEvent {
        override val collectorId: String = "repair_outcome"
        /**
         * Both metadata values are fixed to user statement, independent of any constructor field.
         */
        override val sourceKind: String = "user_confirmed"
        override val confidenceBasis: String = "user_statement"
        override fun data(): JsonObject = buildJsonObject {
            put("component_id", componentId)
            put("action_id", actionId)
            // The outcome, confirmation and explicit_user_action values are constants. Only
            // componentId and actionId vary between payloads.
            put("outcome", "unknown")
            put("confirmation", "user_statement")
            put("explicit_user_action", true)
        }
    }

    data class Environment(
        val appVersionCode: Int,
        val appVersionName: String,
        val androidApiLevel: Int,
        val abi: String,
        val deviceClass: String,
        val memoryClassMb: Int?,
    ) : LowVolumeEvent {
        override val collectorId: String = "environment"
        /**
         * This is the only variant whose source kind is platform_api.
         */
        override val sourceKind: String = "platform_api"
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("app_version_code", appVersionCode)
            put("app_version_name", appVersionName)
            put("android_api_level", androidApiLevel)
            put("abi", abi)
            put("device_class", deviceClass)
            // The memory class is omitted when null.
            memoryClassMb?.let { put("memory_class_mb", it) }
        }
    }

    data class Gap(
        val startElapsedMs: Long,
        val endElapsedMs: Long,
        val droppedSamples: Long,
        val reason: String = "collector_backpressure",
    ) : LowVolumeEvent {
        override val collectorId: String = "gap"
        override val sourceKind: String = "app_state"
        override val confidenceBasis: String = "direct_observation"
        override fun data(): JsonObject = buildJsonObject {
            put("start_elapsed_ms", startElapsedMs)
            put("end_elapsed_ms", endElapsedMs)
            // The constructor's droppedSamples is published under the estimated_dropped_samples
            // key.
            put("estimated_dropped_samples", droppedSamples)
            put("reason", reason)
        }
    }
}
