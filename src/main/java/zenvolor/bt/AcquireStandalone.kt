package zenvolor.bt

import zenvolor.obd.ObdTransport
import java.util.concurrent.atomic.AtomicReference

/**
 * Creates a standalone transport with [standaloneFactory], hands the
 * acquisition held by [acquisitionOwner] off to it in the repository and
 * publishes it to [acquired].
 */
internal suspend fun ConnectionController.acquireStandalone(
    standaloneFactory: suspend () -> ObdTransport,
    acquisitionOwner: TransportResourceOwner,
    acquired: AtomicReference<ObdTransport?>,
): ObdTransport {
    val transport = standaloneFactory()
    // The handoff comes before publishing, so if it throws, acquired is never set to this
    // transport.
    repository.handoffAcquisition(acquisitionOwner, transport)
    acquired.set(transport)
    return transport
}
