package com.welrivex.dashobd.vin

import kotlinx.serialization.json.Json

/** vPIC client that decodes 17-character VINs. */
class NhtsaVpicClient(
    private val transport: VinLookupTransport,
    private val batchTransport: VinBatchLookupTransport?,
) : VinDecodeClient {
    constructor(transport: VinLookupTransport) : this(transport, null)

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    override suspend fun decode(vin: String, modelYear: Int?): Result<NhtsaVinResult> {
        // A VIN passes only as exactly 17 characters of uppercase A-Z or 0-9 with no I, O or Q;
        // lowercase input is rejected, not converted. The failure message never includes the VIN.
        val isNormalized = vin.length == 17 && vin == vin.uppercase() &&
            vin.none { it in "IOQ" } && vin.all { it in '0'..'9' || it in 'A'..'Z' }
        if (!isNormalized) {
            return Result.failure(InvalidVinException("VIN failed structural validation; input redacted"))
        }
        val query = buildString {
            append("https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValuesExtended/")
            append(vin)
            append("?format=json")
            // The model year is sent only when given; otherwise the query ends at format=json.
            modelYear?.let { append("&modelyear=").append(it) }
        }
        val body = transport.getJson(query).getOrElse { return Result.failure(it) }
        return decodeBody(body)
    }

    suspend fun decodeBatch(requests: List<VinDecodeRequest>): Result<List<NhtsaVinResult>> {
        val outcomes = decodeBatchRows(requests).getOrElse { return Result.failure(it) }
        return runCatching {
            // Missing or duplicate rows fail the whole call, but Blank and Error rows are returned
            // as results, unlike decode, which rejects an all-blank row.
            outcomes.map { outcome ->
                when (outcome) {
                    is VinBatchRowOutcome.Success -> outcome.result
                    is VinBatchRowOutcome.Partial -> outcome.result
                    is VinBatchRowOutcome.Missing -> throw EmptyNhtsaResultException()
                    is VinBatchRowOutcome.Duplicate -> throw InvalidVpicJsonException()
                    is VinBatchRowOutcome.Blank -> outcome.result
                    is VinBatchRowOutcome.Error -> outcome.result
                }
            }
        }
    }

    /**
     * Decodes the requests through the DecodeVINValuesBatch POST form (`format=json`, `data`
     * semicolon-delimited), chunked to [MAX_BATCH_SIZE]. A transport failure or an unparseable
     * response fails the entire call and is returned as `Result.failure`. Each submitted VIN is
     * matched against the response rows by their own `VIN` field; no match is `Missing` and more
     * than one match is `Duplicate`.
     */
    suspend fun decodeBatchRows(requests: List<VinDecodeRequest>): Result<List<VinBatchRowOutcome>> {
        // This check runs before the transport check, so an empty list succeeds even without a
        // batch transport.
        if (requests.isEmpty()) return Result.success(emptyList())
        // Every VIN is checked before any request is sent, so one bad VIN fails the call with
        // nothing posted.
        for (request in requests) {
            validateNormalizedVin(request.vin)?.let { return Result.failure(it) }
        }
        val transport = batchTransport ?: return Result.failure(
            IllegalStateException("batch transport is unavailable"),
        )
        val outcomes = mutableListOf<VinBatchRowOutcome>()
        // For example, 120 requests are posted as chunks of 50, 50 and 20. A failure in a later
        // chunk discards the outcomes of earlier chunks.
        for (chunk in requests.chunked(MAX_BATCH_SIZE)) {
            // `data` is `vin[,modelYear]` joined with `;`. An absent year has no trailing comma.
            val form = linkedMapOf(
                "format" to "json",
                "data" to chunk.joinToString(";") { request ->
                    if (request.modelYear == null) request.vin else "${request.vin},${request.modelYear}"
                },
            )
            val body = transport.postForm(BATCH_URL, form).getOrElse { return Result.failure(it) }
            val response = decodeResponse(body).getOrElse { return Result.failure(it) }
            val results = response.results.orEmpty()
            // Outcomes follow request order, not response-row order.
            for (request in chunk) {
                // Request VINs are already uppercase, so only the row's VIN is trimmed and
                // uppercased before comparing.
                val matches = results.filter { it.vin?.trim()?.uppercase() == request.vin }
                outcomes += when {
                    matches.isEmpty() -> VinBatchRowOutcome.Missing(request)
                    matches.size > 1 -> VinBatchRowOutcome.Duplicate(request, matches.size)
                    else -> classifyBatchRow(request, matches.single())
                }
            }
        }
        return Result.success(outcomes)
    }

    /**
     * Classifies one response row from its own fields. A non-blank `ErrorCode` makes it `Error`;
     * an all-blank row is `Blank`; a row with some vehicle fields absent is `Partial`; otherwise
     * it is `Success`.
     */
    private fun classifyBatchRow(
        request: VinDecodeRequest,
        result: NhtsaVinResult,
    ): VinBatchRowOutcome {
        // ErrorCode is checked first, so a row with an error code is Error even if its vehicle
        // fields are filled. An ErrorCode of "0" counts as no error.
        if (result.errorCode.cleanForPresence() != null) {
            return VinBatchRowOutcome.Error(request, result)
        }
        val fields = listOf(result.modelYear, result.make, result.model).map { it.cleanForPresence() }
        return when {
            fields.any { it != null } ->
                if (fields.any { it == null }) {
                    VinBatchRowOutcome.Partial(request, result)
                } else {
                    VinBatchRowOutcome.Success(request, result)
                }
            else -> VinBatchRowOutcome.Blank(request, result)
        }
    }

    private fun decodeBody(body: String): Result<NhtsaVinResult> {
        val response = decodeResponse(body).getOrElse { return Result.failure(it) }
        return runCatching {
            // Only the first row is used. A missing or empty Results list fails as empty.
            val result = response.results?.firstOrNull() ?: throw EmptyNhtsaResultException()
            val allAbsent = result.modelYear.cleanForPresence() == null &&
                result.make.cleanForPresence() == null &&
                result.model.cleanForPresence() == null
            if (allAbsent) throw BlankNhtsaResultException()
            result
        }
    }

    private fun decodeResponse(body: String): Result<NhtsaVinResponse> {
        // An HTML body is rejected before any JSON parsing.
        if (body.trimStart().startsWith("<")) return Result.failure(VpicHtmlResponseException())
        return try {
            Result.success(json.decodeFromString<NhtsaVinResponse>(body))
        } catch (e: Exception) {
            // Any parse failure becomes the same exception, and its cause is dropped.
            Result.failure(InvalidVpicJsonException())
        }
    }

    private fun validateNormalizedVin(vin: String): InvalidVinException? {
        val isNormalized = vin.length == 17 && vin == vin.uppercase() &&
            vin.none { it in "IOQ" } && vin.all { it in '0'..'9' || it in 'A'..'Z' }
        return if (isNormalized) null else InvalidVinException("VIN not normalized")
    }

    /** Trims a field value, treating blank and "0" as absent. */
    private fun String?.cleanForPresence(): String? {
        val trimmed = this?.trim()
        if (trimmed != null && !trimmed.isBlank() && trimmed != "0") {
            return trimmed
        }
        return null
    }

    private companion object {
        const val BATCH_URL = "https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVINValuesBatch/"
        const val MAX_BATCH_SIZE = 50
    }
}
