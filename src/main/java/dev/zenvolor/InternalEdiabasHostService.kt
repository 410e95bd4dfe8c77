/*
 * Runs EDIABAS jobs for a client bound over a Messenger. Each request is version-checked, then
 * runs as a coroutine on the IO dispatcher, registered in executions under its execution id so
 * EXECUTION_CANCEL can stop it, and is answered with one RESPONSE holding an ACCEPTED or REJECTED
 * bundle. OPEN records the session descriptor and its callback Messenger in sessions, and later
 * jobs must present an identical descriptor. During a job, the engine's telegram callback calls
 * exchange. exchange blocks the job's thread on a future keyed by a new correlation id until
 * handle completes it from TELEGRAM_RESPONSE or the timeout expires.
 */
package dev.zenvolor

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import ediabaslib.EdiabasNet
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import zenvolor.ediabas.host.EdiabasHostErrorCode
import zenvolor.ediabas.host.EdiabasHostSessionDescriptor
import zenvolor.ediabas.host.EdiabasIpc
import zenvolor.ediabas.host.EdiabasTelegramFailure

/**
 * In-app EDIABAS host bound by InternalEdiabasHostBinding over Messenger IPC (EdiabasIpc,
 * version 1). It installs the mirrored data archive, keeps the opened sessions, and runs jobs
 * through the EDIABAS engine, whose telegrams go back to the app's session callback (the app's
 * telegram exchange) as TELEGRAM_REQUEST and come back as TELEGRAM_RESPONSE.
 */
class InternalEdiabasHostService : Service() {
    /**
     * Pairs the descriptor accepted at OPEN with a Messenger built from its callback binder;
     * runJob compares the whole descriptor, so the generation has to match as well.
     */
    private class OpenSession(val descriptor: EdiabasHostSessionDescriptor, val callback: Messenger)

    /**
     * Thrown inside the engine's telegram callback so that it unwinds executeJob; failure holds an
     * EdiabasTelegramFailure name or the client's own failure string, and can be null.
     */
    private class TelegramFailed(val failure: String?) : Exception("EDIABAS telegram failed: $failure")

    /**
     * SupervisorJob keeps one failing job from cancelling the others; the IO dispatcher suits
     * exchange, which blocks a thread while waiting for a telegram answer.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by session id, so each id holds at most one descriptor, and an accepted OPEN replaces
     * the previous one.
     */
    private val sessions = ConcurrentHashMap<String, OpenSession>()
    /**
     * An entry is removed either by its own job when it finishes or by EXECUTION_CANCEL, whichever
     * comes first.
     */
    private val executions = ConcurrentHashMap<Long, Job>()
    /**
     * Completed by handle on the main looper while exchange waits on an IO thread; an entry is
     * removed on response or timeout, so a late response for a timed-out id finds nothing.
     */
    private val pendingTelegrams = ConcurrentHashMap<Long, CompletableFuture<Bundle>>()
    /**
     * The first id issued is 1, so the -1 default that handle reads for a missing correlation id
     * never matches an entry.
     */
    private val nextCorrelationId = AtomicLong(0L)
    /**
     * All incoming messages are handled one at a time on the main thread; handle stays short
     * because the real work is launched into scope.
     */
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message -> handle(message); true })

    /**
     * Only an intent carrying ACTION_BIND gets the binder; for any other action the bind gets
     * null.
     */
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == ACTION_BIND) messenger.binder else null

    /**
     * Cancelling the pending futures makes a blocked exchange end at once with a
     * CancellationException from get, instead of waiting out the full timeout.
     */
    override fun onDestroy() {
        scope.cancel()
        pendingTelegrams.values.forEach { it.cancel(true) }
        super.onDestroy()
    }

    /**
     * A message without data, or with another protocol version, is dropped without any reply.
     */
    private fun handle(message: Message) {
        val data = message.data ?: return
        if (data.getInt(EdiabasIpc.VERSION_KEY, -1) != EdiabasIpc.VERSION) return
        when (message.what) {
            // remove-then-complete hands the response to exactly one waiting exchange, so a second
            // response with the same correlation id is ignored.
            EdiabasIpc.TELEGRAM_RESPONSE ->
                pendingTelegrams.remove(data.getLong(EdiabasIpc.CORRELATION_ID_KEY, -1L))?.complete(data)
            EdiabasIpc.TELEGRAM_CANCEL_ACK -> Unit
            // The ACK is sent even when no job was registered under the id, for example because it
            // had already finished; without replyTo nothing is sent.
            EdiabasIpc.EXECUTION_CANCEL -> {
                val executionId = EdiabasIpc.executionId(data)
                executions.remove(executionId)?.cancel()
                message.replyTo?.send(reply(EdiabasIpc.EXECUTION_CANCEL_ACK, executionId, Bundle()))
            }
            EdiabasIpc.INSTALL_USER_SUPPLIED_DATA, EdiabasIpc.OPEN, EdiabasIpc.READ_ONLY,
            EdiabasIpc.APPROVED_DESTRUCTIVE, EdiabasIpc.CLOSE -> {
                // Without replyTo the result could never be delivered, so the request is not
                // started at all.
                val replyTo = message.replyTo ?: return
                val executionId = EdiabasIpc.executionId(data)
                val operation = message.what
                // Started only once registered, so a quick job cannot finish before it is listed.
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    // Any exception, including a CancellationException from a cancelled telegram
                    // future, becomes REJECTED UNKNOWN with the exception's message or, failing
                    // that, its class name.
                    val result = runCatching { execute(operation, data, executionId) }
                        .getOrElse { rejected(EdiabasHostErrorCode.UNKNOWN, it.message ?: it.javaClass.simpleName) }
                    // Removed before the reply, so a cancel that arrives after the reply finds no
                    // job.
                    executions.remove(executionId)
                    // A failed send, such as to a client that has gone away, is swallowed.
                    runCatching { replyTo.send(reply(EdiabasIpc.RESPONSE, executionId, result)) }
                }
                executions[executionId] = job
                job.start()
            }
        }
    }

    /**
     * Install needs no session; every other operation requires a session descriptor that
     * EdiabasIpc.session can read from the request.
     */
    private fun execute(operation: Int, data: Bundle, executionId: Long): Bundle {
        if (operation == EdiabasIpc.INSTALL_USER_SUPPLIED_DATA) return install(data)
        val session = EdiabasIpc.session(data)
            ?: return rejected(EdiabasHostErrorCode.INVALID_REQUEST, "Request carries no valid session.")
        return when (operation) {
            EdiabasIpc.OPEN -> {
                val callback = data.getBinder(EdiabasIpc.SESSION_CALLBACK_BINDER_KEY)
                    ?: return rejected(EdiabasHostErrorCode.INVALID_REQUEST, "Open carries no session callback.")
                // Checked at OPEN, so a missing data folder is reported before any job is
                // attempted.
                if (!File(session.ecuDataDirectory).isDirectory) {
                    return rejected(EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE, "ECU data directory is missing.")
                }
                val current = sessions[session.sessionId]
                // Only an older generation is refused. For example, if generation 3 is stored,
                // OPEN at 2 is rejected, while OPEN at 3 or 4 is accepted and replaces the
                // callback.
                if (current != null && current.descriptor.generation > session.generation) {
                    return rejected(EdiabasHostErrorCode.SESSION_INVALIDATED, "A newer session generation is open.")
                }
                sessions[session.sessionId] = OpenSession(session, Messenger(callback))
                accepted()
            }
            EdiabasIpc.CLOSE -> {
                // Accepted even when no session was open, and whatever generation the request
                // carries.
                sessions.remove(session.sessionId)
                accepted()
            }
            else -> runJob(operation, data, session, executionId)
        }
    }

    private fun runJob(operation: Int, data: Bundle, session: EdiabasHostSessionDescriptor, executionId: Long): Bundle {
        // Requires equality of the whole descriptor, so any differing field counts as not open;
        // after a reopen at generation 4, a job still carrying generation 3 is rejected.
        val open = sessions[session.sessionId]?.takeIf { it.descriptor == session }
            ?: return rejected(EdiabasHostErrorCode.SESSION_INVALIDATED, "Session is not open at this generation.")
        val sgbd = data.getString(EdiabasIpc.SGBD_KEY)
        val jobName = data.getString(EdiabasIpc.JOB_KEY)
        if (sgbd.isNullOrBlank() || jobName.isNullOrBlank()) {
            return rejected(EdiabasHostErrorCode.INVALID_REQUEST, "Job request carries no SGBD or job name.")
        }
        // Becomes true once the engine hands over any telegram; used below to judge whether a
        // failed destructive job may already have written to the ECU.
        var dispatched = false
        // A new engine is built per job over the session's data directory; its telegram callback
        // runs on this job's thread and blocks inside exchange.
        val engine = EdiabasNet(File(session.ecuDataDirectory)) { telegram ->
            dispatched = true
            exchange(open, telegram, executionId)
        }
        val resolved = try {
            // A resolution failure is reported as missing diagnostic data, before any telegram has
            // been sent.
            engine.resolveSgbd(sgbd)
        } catch (missing: EdiabasNet.JobException) {
            return rejected(EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE, missing.message.orEmpty())
        }
        val sets = try {
            engine.executeJob(sgbd, jobName, data.getStringArrayList(EdiabasIpc.ARGUMENTS_KEY).orEmpty())
        } catch (failed: TelegramFailed) {
            // A failed write of a destructive job may still have reached the ECU.
            return when {
                // Checked first, so an unbound transport bridge is reported as such even for a
                // destructive job that had already dispatched telegrams.
                failed.failure == EdiabasTelegramFailure.TRANSPORT_BRIDGE_NOT_BOUND.name ->
                    rejected(EdiabasHostErrorCode.TRANSPORT_BRIDGE_NOT_BOUND, failed.message.orEmpty())
                // && binds tighter than ||. The result is OUTCOME_UNKNOWN, tagged with the session
                // generation, either for a destructive job that dispatched at least one telegram
                // or for any job whose telegram failed as POST_WRITE_OUTCOME_UNKNOWN, as a timeout
                // does.
                operation == EdiabasIpc.APPROVED_DESTRUCTIVE && dispatched ||
                    failed.failure == EdiabasTelegramFailure.POST_WRITE_OUTCOME_UNKNOWN.name ->
                    rejected(EdiabasHostErrorCode.OUTCOME_UNKNOWN, failed.message.orEmpty())
                        .apply { putLong(EdiabasIpc.GENERATION_KEY, session.generation) }
                else -> rejected(EdiabasHostErrorCode.UNKNOWN, failed.message.orEmpty())
            }
        } catch (job: EdiabasNet.JobException) {
            // Any other engine error raised while running the job is reported as
            // UNSUPPORTED_OPERATION.
            return rejected(EdiabasHostErrorCode.UNSUPPORTED_OPERATION, job.message.orEmpty())
        }
        // Flattens the result sets into three parallel lists of equal length. For example, sets
        // [{A=1,B=2},{C=3}] give indexes ["0","0","1"], names [A,B,C] and values [1,2,3]; an empty
        // set adds nothing, which is why the set count is sent separately.
        val setIndexes = ArrayList<String>()
        val names = ArrayList<String>()
        val values = ArrayList<String>()
        sets.forEachIndexed { index, set ->
            set.forEach { (name, value) ->
                setIndexes += index.toString(); names += name; values += value
            }
        }
        return accepted().apply {
            putString(EdiabasIpc.UPSTREAM_ENGINE_KEY, EdiabasNet.ENGINE_NAME)
            putString(EdiabasIpc.RESOLVED_SGBD_KEY, resolved)
            putInt(EdiabasIpc.RESULT_SET_COUNT_KEY, sets.size)
            putStringArrayList(EdiabasIpc.RESULT_FIELD_SET_INDEXES_KEY, setIndexes)
            putStringArrayList(EdiabasIpc.RESULT_FIELD_NAMES_KEY, names)
            putStringArrayList(EdiabasIpc.RESULT_FIELD_VALUES_KEY, values)
        }
    }

    /** Sends one telegram to the app's session callback and waits for its TELEGRAM_RESPONSE. */
    private fun exchange(session: OpenSession, telegram: ByteArray, executionId: Long): ByteArray? {
        val correlationId = nextCorrelationId.incrementAndGet()
        val answer = CompletableFuture<Bundle>()
        // Registered before the send, so even an immediate TELEGRAM_RESPONSE finds its future.
        pendingTelegrams[correlationId] = answer
        val descriptor = session.descriptor
        // If the callback's process is gone, send throws, and that exception ends the job through
        // the runCatching in handle.
        session.callback.send(Message.obtain().apply {
            what = EdiabasIpc.TELEGRAM_REQUEST
            // Points replies at this service's messenger, so the TELEGRAM_RESPONSE reaches handle.
            replyTo = messenger
            data = Bundle().apply {
                putInt(EdiabasIpc.VERSION_KEY, EdiabasIpc.VERSION)
                putLong(EdiabasIpc.EXECUTION_ID_KEY, executionId)
                putLong(EdiabasIpc.CORRELATION_ID_KEY, correlationId)
                putString(EdiabasIpc.SESSION_ID_KEY, descriptor.sessionId)
                putLong(EdiabasIpc.GENERATION_KEY, descriptor.generation)
                putString(EdiabasIpc.VENDOR_KEY, descriptor.vendor.name)
                putString(EdiabasIpc.PROVEN_TRANSPORT_KEY, descriptor.provenTransport.name)
                putString(EdiabasIpc.ECU_DATA_DIRECTORY_KEY, descriptor.ecuDataDirectory)
                putByteArray(EdiabasIpc.TELEGRAM_KEY, telegram)
                putBoolean(EdiabasIpc.EXPECT_RESPONSE_KEY, true)
                putBoolean(EdiabasIpc.RAW_KEY, false)
            }
        })
        val response = try {
            // Blocks this job's thread. On timeout the entry is dropped so a late answer is
            // ignored, and the telegram is treated as possibly delivered.
            answer.get(TELEGRAM_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        } catch (timeout: java.util.concurrent.TimeoutException) {
            pendingTelegrams.remove(correlationId)
            throw TelegramFailed(EdiabasTelegramFailure.POST_WRITE_OUTCOME_UNKNOWN.name)
        }
        // A response without the success flag reads as false and counts as a failure.
        if (!response.getBoolean(EdiabasIpc.TELEGRAM_SUCCEEDED_KEY)) {
            throw TelegramFailed(response.getString(EdiabasIpc.TELEGRAM_FAILURE_KEY))
        }
        // Null when the response carries no telegram bytes.
        return response.getByteArray(EdiabasIpc.TELEGRAM_KEY)
    }

    /** Unpacks the mirrored archive into this host's own folder, one folder per fingerprint. */
    private fun install(data: Bundle): Bundle {
        val archiveUri = data.getString(EdiabasIpc.DATA_ARCHIVE_URI_KEY)
        val fingerprint = data.getString(EdiabasIpc.DATA_FINGERPRINT_KEY)
        if (archiveUri.isNullOrBlank() || fingerprint.isNullOrBlank()) {
            return rejected(EdiabasHostErrorCode.INVALID_REQUEST, "Install carries no archive or fingerprint.")
        }
        // The folder is named by the hex SHA-256 of the fingerprint, always 64 characters; the
        // same fingerprint finds the existing folder and skips the unpack.
        val digest = MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val hostRoot = File(filesDir, "ediabas-host")
        val target = File(hostRoot, digest)
        if (!target.isDirectory) {
            // Unpacks into a cleared .tmp sibling, so the target folder appears only through the
            // rename, once unpacking has finished.
            val staging = File(hostRoot, "$digest.tmp").apply { deleteRecursively(); mkdirs() }
            val input = contentResolver.openInputStream(Uri.parse(archiveUri))
                ?: return rejected(EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE, "Archive cannot be opened.")
            ZipInputStream(input.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val file = File(staging, entry.name)
                    // Skips any entry whose canonical path falls outside staging, such as one
                    // named "../x".
                    if (!file.canonicalPath.startsWith(staging.canonicalPath + File.separator)) continue
                    if (entry.isDirectory) { file.mkdirs(); continue }
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
            // Older installs are dropped; only the current corpus stays.
            hostRoot.listFiles()?.filter { it != staging }?.forEach { it.deleteRecursively() }
            if (!staging.renameTo(target)) {
                return rejected(EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE, "Archive could not be installed.")
            }
        }
        return accepted().apply {
            // The returned path is the archive's Ecu subfolder, which OPEN later requires to exist
            // as a directory.
            putString(EdiabasIpc.ECU_DATA_DIRECTORY_KEY, File(target, "Ecu").absolutePath)
            putString(EdiabasIpc.DATA_FINGERPRINT_KEY, fingerprint)
        }
    }

    private fun accepted() = Bundle().apply { putString(EdiabasIpc.STATUS_KEY, "ACCEPTED") }

    /**
     * A rejection carries the error code as its enum name plus a free-text message.
     */
    private fun rejected(code: EdiabasHostErrorCode, message: String) = Bundle().apply {
        putString(EdiabasIpc.STATUS_KEY, "REJECTED")
        putString(EdiabasIpc.ERROR_CODE_KEY, code.name)
        putString(EdiabasIpc.ERROR_MESSAGE_KEY, message)
    }

    /**
     * Writes the version and execution id into the payload bundle itself, so the client can match
     * each RESPONSE or ACK to its request.
     */
    private fun reply(what: Int, executionId: Long, payload: Bundle) = Message.obtain().apply {
        this.what = what
        data = payload.apply {
            putInt(EdiabasIpc.VERSION_KEY, EdiabasIpc.VERSION)
            putLong(EdiabasIpc.EXECUTION_ID_KEY, executionId)
        }
    }

    companion object {
        /**
         * onBind compares the intent action against this string.
         */
        const val ACTION_BIND = "dev.zenvolor.action.BIND_INTERNAL_EDIABAS_HOST"

        /** Per telegram; kept below the binding's 8 s inner callback budget. */
        private const val TELEGRAM_TIMEOUT_MILLIS = 7_000L
    }
}
