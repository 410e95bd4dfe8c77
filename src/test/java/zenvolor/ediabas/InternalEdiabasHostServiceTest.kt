/*
 * Talks to InternalEdiabasHostService through Messengers as a client would, with no app runtime in
 * between. host() creates the service and wraps the binder it returns. run() sends a request
 * carrying the replies Messenger, the sessionCallback Messenger and a fresh execution id, then
 * idles the main looper until a RESPONSE for that id arrives. Both handlers live on the main
 * looper, so they only run while run() idles it. sessionCallback stands in for the ECU side of
 * each telegram.
 */
package zenvolor.ediabas

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import dev.zenvolor.InternalEdiabasHostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zenvolor.ediabas.host.EdiabasHostErrorCode
import zenvolor.ediabas.host.EdiabasHostRequest
import zenvolor.ediabas.host.EdiabasHostResult
import zenvolor.ediabas.host.EdiabasHostSessionDescriptor
import zenvolor.ediabas.host.EdiabasIpc
import zenvolor.ediabas.host.EdiabasProvenTransport
import zenvolor.ediabas.host.EdiabasTelegramCallbackResponse
import zenvolor.ediabas.host.EdiabasVendor
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InternalEdiabasHostServiceTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Plays the app side: answers each telegram like an ECU at address 0x12 would. The whole chain
     * from the app to the ELM327 stand-in is BmwModuleReadTest; this covers the host's own rules.
     */
    private val sessionCallback = Messenger(Handler(Looper.getMainLooper()) { message ->
        val request = EdiabasIpc.telegramRequest(message.data)!!
        // Bytes are widened to unsigned ints so the list compares against hex literals.
        val bytes = request.telegram.map { it.toInt() and 0xff }
        val answer = when (bytes) {
            // The only positive answer is for address 0x12 with bytes 0x40 0x01, matching the DID
            // argument 4001. Its last two bytes give 0x0BB8 = 3000, the value STATUS_LESEN returns
            // below. Every other telegram, such as the one for 4002, gets the other reply.
            listOf(0x12, 0x22, 0x40, 0x01) -> byteArrayOf(0x62, 0x40, 0x01, 0x0B, 0xB8.toByte())
            else -> byteArrayOf(0x7F, 0x22, 0x31)
        }
        // Echoes the request's correlation id, session and execution id, and marks the exchange
        // succeeded even for the reply that makes the job fail.
        message.replyTo.send(EdiabasIpc.telegramResponse(
            EdiabasTelegramCallbackResponse(request.correlationId, request.session, succeeded = true, telegram = answer),
            request.executionId,
        ))
        true
    })

    private val results = mutableMapOf<Long, EdiabasHostResult>()
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what == EdiabasIpc.RESPONSE) results[EdiabasIpc.executionId(message.data)] = EdiabasIpc.result(message.data)
        true
    })
    private var nextId = 0L

    private fun host(): Messenger {
        val intent = Intent(InternalEdiabasHostService.ACTION_BIND)
        val service = Robolectric.buildService(InternalEdiabasHostService::class.java, intent).create().get()
        return Messenger(service.onBind(intent))
    }

    private fun Messenger.run(request: EdiabasHostRequest): EdiabasHostResult {
        val id = ++nextId
        send(EdiabasIpc.message(request, replies, sessionCallback, id))
        val deadline = System.currentTimeMillis() + 10_000
        while (id !in results && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // If no response arrived within 10 s, getValue throws NoSuchElementException and the test
        // fails.
        return results.getValue(id)
    }

    private fun session(dir: File, generation: Long = 1) = EdiabasHostSessionDescriptor(
        "s1", generation, EdiabasVendor.BMW, EdiabasProvenTransport.BMW_DCAN, dir.absolutePath,
    )

    /**
     * The PRG file name is upper case while requests name d_motor. The address file maps d_motor
     * to 0x12, the address sessionCallback answers.
     */
    private fun ecuFolder() = tmp.newFolder().apply {
        File(this, "D_MOTOR.PRG").writeBytes(ByteArray(64))
        File(this, "standin-addresses.properties").writeText("d_motor=0x12\n")
    }

    @Test
    fun hostRules() {
        val host = host()
        val dir = ecuFolder()
        val session = session(dir, generation = 2)
        // Jobs need an open session at the same generation.
        assertEquals(EdiabasHostErrorCode.SESSION_INVALIDATED,
            (host.run(EdiabasHostRequest.readOnly(session, "d_motor", "IDENT")) as EdiabasHostResult.Rejected).code)
        // Opens at generation 2; the open with generation 1 that follows is rejected while this
        // one is open.
        host.run(EdiabasHostRequest.open(session))
        assertEquals(EdiabasHostErrorCode.SESSION_INVALIDATED,
            (host.run(EdiabasHostRequest.open(session(dir, generation = 1))) as EdiabasHostResult.Rejected).code)
        // STATUS_LESEN reads each DID argument as an unsigned value.
        val status = host.run(EdiabasHostRequest.readOnly(session, "d_motor", "STATUS_LESEN", listOf("4001")))
        assertEquals("3000", (status as EdiabasHostResult.ReadOnlyCompleted).resultSets[0].fields.single().value)
        // A missing SGBD is a data problem; a negative ECU answer fails the job without a result.
        assertEquals(EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE,
            (host.run(EdiabasHostRequest.readOnly(session, "d_getriebe", "IDENT")) as EdiabasHostResult.Rejected).code)
        assertTrue(host.run(EdiabasHostRequest.readOnly(session, "d_motor", "STATUS_LESEN", listOf("4002"))) is EdiabasHostResult.Rejected)
    }
}
