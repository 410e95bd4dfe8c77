package zenvolor.bt

import java.io.IOException

/** Indicates that an operation was superseded by an abort; carries both workers. */
class TransportAbortException(
    message: String,
    val operation: TransportWorker<*>,
    val abort: TransportWorker<*>,
    cause: Throwable
) : IOException(message, cause)
