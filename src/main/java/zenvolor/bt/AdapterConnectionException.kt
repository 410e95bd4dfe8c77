/*
 * Exception holding a ProbeResult; its message is technicalMessage, else userMessage.
 */
package zenvolor.bt

class AdapterConnectionException(
    val probeResult: ProbeResult,
    cause: Throwable? = null
) : RuntimeException(
    probeResult.technicalMessage ?: probeResult.userMessage,
    cause
)
