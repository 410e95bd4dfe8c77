package zenvolor.bt

import java.io.IOException

/** Carries the resource owner whose acquisition resources remain unresolved. */
class TransportCleanupException(
    val owner: TransportResourceOwner,
    cause: Throwable
) : IOException("Adapter acquisition resources remain unresolved", cause)
