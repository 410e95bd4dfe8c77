/*
 * Brings an adapter up over an ObdTransport: run first probes its identity with ATI and STI, then
 * sends a command prefix and tries the protocol commands in order until one is accepted. The
 * strict prefix is tried first. If it fails and tolerantFallback is set, the whole sequence is
 * repeated with the tolerant prefix, which lacks ATH1. ElmFrameParser judges every response, and
 * callbacks report each step, the identity and each tolerated command.
 */
package zenvolor.obd

object AtInitSequence {
    val strictPrefix = listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH1", "ATAT2", "ATST 19")
    val tolerantPrefix = listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATAT2", "ATST 19")
    val defaultProtocols = listOf("ATSP6", "ATSP0")
    /**
     * A rejection of these commands is reported through onQuirk instead of ending the run.
     */
    private val optionalCommands = setOf("ATAT2", "ATST 19")

    /**
     * Exceptions from either probe are swallowed, so one failing command still lets the other
     * reply count. Returns the first response line containing ELM, STN or OBD in any case, else
     * null.
     */
    fun probeAdapterIdentity(transport: ObdTransport, onStep: (String) -> Unit = {}): String? {
        val ati = try {
            onStep("ATI")
            transport.transact("ATI", 2000)
        } catch (error: Throwable) {
            null
        }
        val sti = try {
            onStep("STI")
            transport.transact("STI", 2000)
        } catch (error: Throwable) {
            null
        }
        return listOfNotNull(ati, sti)
            .flatMap { ElmFrameParser.responseLines(it) }
            .firstOrNull {
                it.contains("ELM", ignoreCase = true) ||
                    it.contains("STN", ignoreCase = true) ||
                    it.contains("OBD", ignoreCase = true)
            }
    }

    fun run(
        transport: ObdTransport,
        protocols: List<String> = defaultProtocols,
        tolerantFallback: Boolean = true,
        onQuirk: (String) -> Unit = {},
        onIdentity: (String?) -> Unit = {},
        onStep: (String) -> Unit = {},
    ): AtInitResult {
        onIdentity(probeAdapterIdentity(transport, onStep))
        val strict = runPrefixAndProtocols(transport, strictPrefix, protocols, onStep, onQuirk)
        // The tolerant retry sends everything again starting from ATZ, and it happens only after
        // the strict pass failed.
        if (strict is AtInitResult.Success || !tolerantFallback) return strict
        return runPrefixAndProtocols(transport, tolerantPrefix, protocols, onStep, onQuirk)
    }

    private fun runPrefixAndProtocols(
        transport: ObdTransport,
        prefix: List<String>,
        protocols: List<String>,
        onStep: (String) -> Unit,
        onQuirk: (String) -> Unit = {},
    ): AtInitResult {
        prefix.forEach { command ->
            onStep(command)
            val response = transport.transact(command, timeoutFor(command))
            val accepted = isAccepted(command, response)
            if (!accepted) {
                if (command in optionalCommands) {
                    onQuirk(command)
                } else {
                    return AtInitResult.Failure(command, response)
                }
            }
        }
        var lastFailure: AtInitResult.Failure? = null
        protocols.forEach { protocol ->
            onStep(protocol)
            val response = transport.transact(protocol, timeoutFor(protocol))
            if (isAccepted(protocol, response)) return AtInitResult.Success
            lastFailure = AtInitResult.Failure(protocol, response)
        }
        // An empty protocol list counts as Success; otherwise, if ATSP6 and then ATSP0 are both
        // rejected, the result is Failure for ATSP0.
        return lastFailure ?: AtInitResult.Success
    }

    /**
     * ATZ is given 5000 ms and every other command 2000 ms.
     */
    private fun timeoutFor(command: String): Long = when (command) {
        "ATZ" -> 5_000
        else -> 2_000
    }

    private fun isAccepted(command: String, response: String): Boolean {
        if (ElmFrameParser.isErrorPrompt(response)) return false
        // ATZ passes on any non-empty, non-error reply instead of requiring OK.
        if (command == "ATZ") return ElmFrameParser.responseLines(response).isNotEmpty()
        return ElmFrameParser.isOk(response)
    }
}
