package zenvolor.bt

import zenvolor.obd.ObdTransport
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Opens the transport through the factory and registers it with the acquisition owner; the owner
// is marked finished on every path.
internal class StartSessionRawTransport(
    private val factoryEntered: AtomicBoolean,
    private val transportFactory: suspend () -> ObdTransport,
    private val acquisitionOwner: TransportResourceOwner,
    private val opened: AtomicReference<ObdTransport?>
) {
    suspend operator fun invoke(): ObdTransport {
        // Set before the factory runs, so entry is recorded even if the factory throws.
        factoryEntered.set(true)
        val created = try {
            transportFactory()
        } catch (ordinaryFailure: Throwable) {
            acquisitionOwner.finished()
            throw ordinaryFailure
        }
        try {
            // A failed cast or registration still finishes the owner; opened then stays unset.
            acquisitionOwner.register(created as AutoCloseable)
            opened.set(created)
        } catch (failure: Throwable) {
            acquisitionOwner.finished()
            throw failure
        }
        acquisitionOwner.finished()
        return created
    }
}
