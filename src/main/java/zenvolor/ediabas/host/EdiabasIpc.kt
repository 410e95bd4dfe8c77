/*
 * Converts host requests and replies to and from Android `Message`/`Bundle` objects, and reads
 * them back into typed values. The caller sends a request built by `message`, with a reply
 * `Messenger` and, for `Open`, a session callback binder. It reads the host's reply through
 * `result`. Telegram callbacks that arrive for a session are parsed by `telegramRequest` and
 * answered with `telegramResponse`. Cancellations use `executionCancellation`,
 * `telegramCancellation` and `telegramCancellationAck`. No mutable state is kept; both sides only
 * have to agree on the `what` codes, the key strings and `VERSION`.
 */
package zenvolor.ediabas.host

import android.os.Bundle
import android.os.Message
import android.os.Messenger

/**
 * Bounded, allow-listed encoding helpers for the isolated host.
 */
object EdiabasIpc {
    /**
     * All four outgoing builders stamp this into the bundle, and `telegramRequest` (and so
     * `telegramCancellation`) returns null for any other value.
     */
    const val VERSION: Int = 1
    /**
     * Codes 0–4 are request `Message.what` values, also copied into `OPERATION_KEY`; the 100 and
     * 200 ranges mark replies and telegram traffic.
     */
    const val INSTALL_USER_SUPPLIED_DATA: Int = 0
    const val OPEN: Int = 1
    const val READ_ONLY: Int = 2
    const val CLOSE: Int = 3
    const val APPROVED_DESTRUCTIVE: Int = 4
    const val RESPONSE: Int = 100
    const val TELEGRAM_REQUEST: Int = 200
    const val TELEGRAM_RESPONSE: Int = 201
    const val TELEGRAM_CANCEL: Int = 202
    const val TELEGRAM_CANCEL_ACK: Int = 203
    const val EXECUTION_CANCEL: Int = 204
    const val EXECUTION_CANCEL_ACK: Int = 205

    /**
     * Both ends look up values by these exact strings, so changing one leaves the peer reading
     * defaults or nulls.
     */
    internal const val VERSION_KEY = "zenvolor.ediabas.ipc.version"
    internal const val OPERATION_KEY = "zenvolor.ediabas.ipc.operation"
    internal const val EXECUTION_ID_KEY = "zenvolor.ediabas.execution.id"
    internal const val SESSION_ID_KEY = "zenvolor.ediabas.session.id"
    internal const val GENERATION_KEY = "zenvolor.ediabas.session.generation"
    internal const val VENDOR_KEY = "zenvolor.ediabas.vendor"
    internal const val PROVEN_TRANSPORT_KEY = "zenvolor.ediabas.transport.proven"
    internal const val ECU_DATA_DIRECTORY_KEY = "zenvolor.ediabas.data.directory"
    internal const val DATA_ARCHIVE_URI_KEY = "zenvolor.ediabas.data.archive_uri"
    internal const val DATA_FINGERPRINT_KEY = "zenvolor.ediabas.data.fingerprint"
    internal const val TARGET_MODULE_KEY = "zenvolor.ediabas.target_module"
    internal const val APPROVED_OPERATION_KEY = "zenvolor.ediabas.approved_operation"
    internal const val SGBD_KEY = "zenvolor.ediabas.job.sgbd"
    internal const val JOB_KEY = "zenvolor.ediabas.job.name"
    internal const val ARGUMENTS_KEY = "zenvolor.ediabas.job.arguments"
    internal const val STATUS_KEY = "zenvolor.ediabas.response.status"
    internal const val ERROR_CODE_KEY = "zenvolor.ediabas.response.error_code"
    internal const val ERROR_MESSAGE_KEY = "zenvolor.ediabas.response.error_message"
    internal const val UPSTREAM_ENGINE_KEY = "zenvolor.ediabas.result.upstream_engine"
    internal const val RESOLVED_SGBD_KEY = "zenvolor.ediabas.result.resolved_sgbd"
    internal const val RESULT_SET_COUNT_KEY = "zenvolor.ediabas.result.result_set_count"
    internal const val RESULT_FIELD_SET_INDEXES_KEY = "zenvolor.ediabas.result.field_set_indexes"
    internal const val RESULT_FIELD_NAMES_KEY = "zenvolor.ediabas.result.field_names"
    internal const val RESULT_FIELD_VALUES_KEY = "zenvolor.ediabas.result.field_values"
    internal const val SESSION_CALLBACK_BINDER_KEY = "zenvolor.ediabas.session.callback"
    internal const val TELEGRAM_KEY = "zenvolor.ediabas.telegram.bytes"
    internal const val EXPECT_RESPONSE_KEY = "zenvolor.ediabas.telegram.expect_response"
    internal const val TELEGRAM_SUCCEEDED_KEY = "zenvolor.ediabas.telegram.succeeded"
    internal const val TELEGRAM_CANCELLATION_DISPOSITION_KEY =
        "zenvolor.ediabas.telegram.cancellation_disposition"
    internal const val TELEGRAM_FAILURE_KEY = "zenvolor.ediabas.telegram.failure"
    internal const val CORRELATION_ID_KEY = "zenvolor.ediabas.telegram.correlation_id"
    internal const val RAW_KEY = "zenvolor.ediabas.telegram.raw"

    fun message(
        request: EdiabasHostRequest,
        replyTo: Messenger,
        sessionCallback: Messenger,
        executionId: Long,
    ): Message = Message.obtain().apply {
        // This `when` is used as an expression, so it must be exhaustive; a new request subtype
        // will not compile until it gets a code here.
        what = when (request) {
            is EdiabasHostRequest.InstallUserSuppliedData -> INSTALL_USER_SUPPLIED_DATA
            is EdiabasHostRequest.Open -> OPEN
            is EdiabasHostRequest.ReadOnly -> READ_ONLY
            is EdiabasHostRequest.ApprovedDestructive -> APPROVED_DESTRUCTIVE
            is EdiabasHostRequest.Close -> CLOSE
        }
        this.replyTo = replyTo
        data = Bundle().apply {
            putInt(VERSION_KEY, VERSION)
            // Repeating `what` inside the bundle lets a receiver recover the operation from the
            // bundle alone.
            putInt(OPERATION_KEY, what)
            putLong(EXECUTION_ID_KEY, executionId)
            // Every request implementing `EdiabasHostSessionRequest` carries the session fields;
            // enums travel by `name`, matching the lookups in `session`.
            if (request is EdiabasHostSessionRequest) {
                putString(SESSION_ID_KEY, request.session.sessionId)
                putLong(GENERATION_KEY, request.session.generation)
                putString(VENDOR_KEY, request.session.vendor.name)
                putString(PROVEN_TRANSPORT_KEY, request.session.provenTransport.name)
                putString(ECU_DATA_DIRECTORY_KEY, request.session.ecuDataDirectory)
            }
            // Only `Open` passes the callback binder; for every other request the
            // `sessionCallback` argument is unused.
            if (request is EdiabasHostRequest.Open) {
                putBinder(SESSION_CALLBACK_BINDER_KEY, sessionCallback.binder)
            }
            when (request) {
                is EdiabasHostRequest.InstallUserSuppliedData -> {
                    putString(DATA_ARCHIVE_URI_KEY, request.archiveUri)
                    putString(DATA_FINGERPRINT_KEY, request.corpusFingerprint)
                }
                is EdiabasHostRequest.ReadOnly -> {
                    putString(SGBD_KEY, request.sgbd)
                    putString(JOB_KEY, request.job)
                    // `putStringArrayList` needs an `ArrayList`, so `arguments` is copied into
                    // one.
                    putStringArrayList(ARGUMENTS_KEY, ArrayList(request.arguments))
                }
                is EdiabasHostRequest.ApprovedDestructive -> {
                    putString(APPROVED_OPERATION_KEY, request.operation.name)
                    putString(TARGET_MODULE_KEY, request.targetModuleId)
                    putString(SGBD_KEY, request.sgbd)
                    putString(JOB_KEY, request.job)
                    putStringArrayList(ARGUMENTS_KEY, ArrayList(request.arguments))
                }
                is EdiabasHostRequest.Open,
                is EdiabasHostRequest.Close -> Unit
            }
        }
    }

    /**
     * A cancellation carries only the version and the execution id, with no operation or session
     * keys, so the host can match it by execution id alone.
     */
    fun executionCancellation(executionId: Long, replyTo: Messenger): Message = Message.obtain().apply {
        what = EXECUTION_CANCEL
        this.replyTo = replyTo
        data = Bundle().apply {
            putInt(VERSION_KEY, VERSION)
            putLong(EXECUTION_ID_KEY, executionId)
        }
    }

    /**
     * Returns -1 both for a null bundle and for a missing key, so -1 means "absent".
     */
    fun executionId(bundle: Bundle?): Long = bundle?.getLong(EXECUTION_ID_KEY, -1L) ?: -1L

    /**
     * Reuses the telegram request parser, so a cancellation must pass the same version, session,
     * correlation and telegram-bytes checks, or it becomes null.
     */
    fun telegramCancellation(bundle: Bundle?): EdiabasTelegramCallbackRequest? = telegramRequest(bundle)

    fun telegramCancellationAck(
        request: EdiabasTelegramCallbackRequest,
        disposition: EdiabasTelegramCancellationDisposition,
    ): Message = Message.obtain().apply {
        what = TELEGRAM_CANCEL_ACK
        // Echoes the execution id, correlation id, session id and generation, so the peer can
        // match the acknowledgement to the exact telegram it cancelled.
        data = Bundle().apply {
            putInt(VERSION_KEY, VERSION)
            putLong(EXECUTION_ID_KEY, request.executionId)
            putLong(CORRELATION_ID_KEY, request.correlationId)
            putString(SESSION_ID_KEY, request.session.sessionId)
            putLong(GENERATION_KEY, request.session.generation)
            putString(TELEGRAM_CANCELLATION_DISPOSITION_KEY, disposition.name)
        }
    }

    fun result(bundle: Bundle?): EdiabasHostResult {
        // Only the exact status "ACCEPTED" counts as success; a null bundle or any other status
        // takes the error path below.
        if (bundle?.getString(STATUS_KEY) == "ACCEPTED") {
            val upstream = bundle.getString(UPSTREAM_ENGINE_KEY)
            val resolved = bundle.getString(RESOLVED_SGBD_KEY)
            // The reply kind is inferred from which keys are present: both engine and SGBD mean a
            // read-only result; otherwise a data directory means an install; otherwise a bare
            // `Accepted`.
            if (upstream != null && resolved != null) {
                return EdiabasHostResult.ReadOnlyCompleted(
                    upstreamEngineType = upstream,
                    resolvedSgbd = resolved,
                    resultSetCount = bundle.getInt(RESULT_SET_COUNT_KEY),
                    resultSets = resultSets(bundle),
                )
            }
            val installedDirectory = bundle.getString(ECU_DATA_DIRECTORY_KEY)
            if (installedDirectory != null) {
                val fingerprint = bundle.getString(DATA_FINGERPRINT_KEY)
                // An install reply that names a directory but no fingerprint is turned into a
                // rejection, not a success.
                return if (fingerprint == null) {
                    EdiabasHostResult.Rejected(
                        EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE,
                        "EDIABAS host omitted the mirrored corpus fingerprint.",
                    )
                } else {
                    EdiabasHostResult.DataInstalled(installedDirectory, fingerprint)
                }
            }
            return EdiabasHostResult.Accepted
        }
        // The error code is matched by exact enum name; a missing or unrecognised name becomes
        // `UNKNOWN`.
        val code = bundle?.getString(ERROR_CODE_KEY)
            ?.let { value -> EdiabasHostErrorCode.entries.firstOrNull { entry -> entry.name == value } }
            ?: EdiabasHostErrorCode.UNKNOWN
        if (code == EdiabasHostErrorCode.OUTCOME_UNKNOWN) {
            return EdiabasHostResult.OutcomeUnknown(
                invalidatedGeneration = bundle?.getLong(GENERATION_KEY, -1L) ?: -1L,
                detail = bundle?.getString(ERROR_MESSAGE_KEY).orEmpty(),
            )
        }
        return EdiabasHostResult.Rejected(
            code,
            bundle?.getString(ERROR_MESSAGE_KEY).orEmpty(),
        )
    }

    private fun resultSets(bundle: Bundle): List<EdiabasHostResultSet> {
        val setIndexes = bundle.getStringArrayList(RESULT_FIELD_SET_INDEXES_KEY).orEmpty()
        val names = bundle.getStringArrayList(RESULT_FIELD_NAMES_KEY).orEmpty()
        val values = bundle.getStringArrayList(RESULT_FIELD_VALUES_KEY).orEmpty()
        // The three lists are parallel, one entry per field; if their lengths differ, all fields
        // are dropped rather than misaligned.
        if (setIndexes.size != names.size || names.size != values.size) return emptyList()
        // Example: indexes ["1","0","1"], names [a,b,c] give set 0 = [b] and set 1 = [a,c]. Sets
        // are ordered by index and keep field order within a set. Gaps collapse, so indexes 0 and
        // 5 produce two consecutive sets.
        return setIndexes.zip(names.zip(values))
            .mapNotNull { (indexValue, field) ->
                val index = indexValue.toIntOrNull()?.takeIf { it in 0 until 64 } ?: return@mapNotNull null
                index to EdiabasHostResultField(name = field.first, value = field.second)
            }
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
            .toSortedMap()
            .values
            .map { fields -> EdiabasHostResultSet(fields) }
    }

    fun telegramRequest(bundle: Bundle?): EdiabasTelegramCallbackRequest? {
        // A null bundle makes the left side null, which is not `VERSION`, so it is rejected here;
        // past this line `bundle` is non-null.
        if (bundle?.getInt(VERSION_KEY, -1) != VERSION) return null
        val descriptor = session(bundle) ?: return null
        val correlationId = bundle.getLong(CORRELATION_ID_KEY, -1L)
        val telegram = bundle.getByteArray(TELEGRAM_KEY) ?: return null
        // Correlation ids must be at least 1; a missing key reads as -1 and is rejected.
        if (correlationId < 1L) return null
        // A missing execution id defaults to 0 here (unlike `executionId`, which returns -1); only
        // negative values are refused.
        val executionId = bundle.getLong(EXECUTION_ID_KEY, 0L)
        if (executionId < 0L) return null
        return EdiabasTelegramCallbackRequest(
            correlationId = correlationId,
            session = descriptor,
            telegram = telegram,
            expectResponse = bundle.getBoolean(EXPECT_RESPONSE_KEY),
            isRaw = bundle.getBoolean(RAW_KEY),
            executionId = executionId,
        )
    }

    fun telegramResponse(
        response: EdiabasTelegramCallbackResponse,
        executionId: Long = 0L,
    ): Message = Message.obtain().apply {
        what = TELEGRAM_RESPONSE
        data = Bundle().apply {
            putInt(VERSION_KEY, VERSION)
            // The default of 0 matches the value `telegramRequest` assumes when no execution id
            // was sent.
            putLong(EXECUTION_ID_KEY, executionId)
            putLong(CORRELATION_ID_KEY, response.correlationId)
            putString(SESSION_ID_KEY, response.session.sessionId)
            putLong(GENERATION_KEY, response.session.generation)
            putString(VENDOR_KEY, response.session.vendor.name)
            putString(PROVEN_TRANSPORT_KEY, response.session.provenTransport.name)
            putBoolean(TELEGRAM_SUCCEEDED_KEY, response.succeeded)
            // A null telegram or failure omits its key entirely, rather than storing a null.
            response.telegram?.let { putByteArray(TELEGRAM_KEY, it) }
            response.failure?.let { putString(TELEGRAM_FAILURE_KEY, it.name) }
        }
    }

    internal fun session(bundle: Bundle): EdiabasHostSessionDescriptor? {
        val sessionId = bundle.getString(SESSION_ID_KEY) ?: return null
        val vendorName = bundle.getString(VENDOR_KEY) ?: return null
        // Vendor and transport must match an enum entry name exactly; any unknown or missing
        // string field makes the whole descriptor null.
        val vendor = EdiabasVendor.entries.firstOrNull { it.name == vendorName } ?: return null
        val transportName = bundle.getString(PROVEN_TRANSPORT_KEY) ?: return null
        val transport = EdiabasProvenTransport.entries.firstOrNull { it.name == transportName } ?: return null
        val ecuDataDirectory = bundle.getString(ECU_DATA_DIRECTORY_KEY) ?: return null
        return EdiabasHostSessionDescriptor(
            sessionId = sessionId,
            generation = bundle.getLong(GENERATION_KEY, -1L),
            vendor = vendor,
            provenTransport = transport,
            ecuDataDirectory = ecuDataDirectory,
        )
    }
}
