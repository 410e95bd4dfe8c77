/*
 * Decides whether a final physical request may be sent to the vehicle. A request is first reduced
 * to an operation id: OBD bytes are parsed down to an adapter command or a service byte, and an
 * EDIABAS job is matched against the registry's bindings. That id is then looked up in the policy
 * registry and checked in a fixed order: a single known safety class, availability, smoke-mode
 * limits, and finally a class-specific check (OperationMutationClass for reads, MutationFirewall
 * for mutations and controls). A refusal is returned as a CommandDecision with a reason, and
 * requireAllowed turns a refusal into a CommandDeniedException.
 */
package com.welrivex.dashobd.layers

import kotlin.text.Charsets

object CommandFirewall {
    /**
     * Reported as the operation id when a request maps to no operation at all, so a decision
     * always carries an id.
     */
    private val unknownOperationId = DiagnosticProviderOperationId("unregistered.final-request")

    /**
     * The first failing check decides the reason, so order matters: a NOT_YET_MAPPED mutation in
     * ordinary smoke mode reports OPERATION_NOT_AVAILABLE, not SMOKE_POLICY_DENIED.
     */
    fun evaluate(
        request: FinalPhysicalRequest,
        policy: SmokePolicy,
    ): CommandDecision {
        // A null id from either branch (unparseable bytes, an unlisted AT command, or zero or
        // several matching EDIABAS bindings) ends evaluation as an unregistered request.
        val operationId =
            when (request) {
                is FinalPhysicalRequest.ObdBytes -> classifyObdBytes(request.bytes, request.encoding)
                is FinalPhysicalRequest.EdiabasJob -> policy.registry.ediabasOperation(request)
            } ?: return CommandDecision(
                operationId = unknownOperationId,
                safetyClass = CommandSafetyClass.UNKNOWN,
                allowed = false,
                reason = CommandDecisionReason.UNREGISTERED_FINAL_REQUEST,
            )

        // An id that was derived but is not registered gets the same reason as an unmapped
        // request, but keeps the real id.
        val operation = policy.registry.operation(operationId)
            ?: return CommandDecision(
                operationId = operationId,
                safetyClass = CommandSafetyClass.UNKNOWN,
                allowed = false,
                reason = CommandDecisionReason.UNREGISTERED_FINAL_REQUEST,
            )
        // An operation tagged with several classes, or with UNKNOWN, is refused and reported as
        // UNKNOWN, so no permissive class carries into the decision.
        if (operation.safetyClasses.size != 1 ||
            CommandSafetyClass.UNKNOWN in operation.safetyClasses
        ) {
            return CommandDecision(
                operationId = operationId,
                safetyClass = CommandSafetyClass.UNKNOWN,
                allowed = false,
                reason = CommandDecisionReason.CLASSIFICATION_CONFLICT,
            )
        }
        val safetyClass = operation.safetyClass
        if (operation.availability != CommandOperationAvailability.AVAILABLE) {
            return CommandDecision(
                operationId = operationId,
                safetyClass = safetyClass,
                allowed = false,
                reason = CommandDecisionReason.OPERATION_NOT_AVAILABLE,
            )
        }
        // In ordinary hardware smoke mode, only smoke-allowed, non-high-risk operations outside
        // MUTATION and CONTROL pass; other modes skip this check entirely.
        if (
            policy.mode == SmokePolicyMode.ORDINARY_HARDWARE_SMOKE &&
            (
                !operation.smokeAllowed ||
                    operation.highRisk ||
                    safetyClass == CommandSafetyClass.MUTATION ||
                    safetyClass == CommandSafetyClass.CONTROL
            )
        ) {
            return CommandDecision(
                operationId = operationId,
                safetyClass = safetyClass,
                allowed = false,
                reason = CommandDecisionReason.SMOKE_POLICY_DENIED,
            )
        }

        return when (safetyClass) {
            CommandSafetyClass.READ_ONLY -> {
                // The registry's READ_ONLY tag alone is not enough: the same registry, in both
                // roles, must also classify the id as ReadOnly. If it does not, the result is a
                // conflict with UNKNOWN.
                if (
                    OperationMutationClass.classify(
                        operationId,
                        registry = policy.registry,
                        readOnlyRegistry = policy.registry,
                    ) == OperationMutationClass.ReadOnly
                ) {
                    CommandDecision(
                        operationId = operationId,
                        safetyClass = safetyClass,
                        allowed = true,
                        reason = CommandDecisionReason.ALLOWED_AUDITED_READ,
                    )
                } else {
                    CommandDecision(
                        operationId = operationId,
                        safetyClass = CommandSafetyClass.UNKNOWN,
                        allowed = false,
                        reason = CommandDecisionReason.CLASSIFICATION_CONFLICT,
                    )
                }
            }
            CommandSafetyClass.MUTATION,
            CommandSafetyClass.CONTROL,
            -> {
                // Mutations and controls also need MutationFirewall authorization against the
                // registry's mutation policy. Any Denied result maps to COVERAGE_NOT_EXECUTABLE,
                // whatever detail it carries.
                when (MutationFirewall.authorize(operationId, policy.registry)) {
                    MutationAuthorization.Authorized -> CommandDecision(
                        operationId = operationId,
                        safetyClass = safetyClass,
                        allowed = true,
                        reason = CommandDecisionReason.ALLOWED_REGISTERED_OPERATION,
                    )
                    is MutationAuthorization.Denied -> CommandDecision(
                        operationId = operationId,
                        safetyClass = safetyClass,
                        allowed = false,
                        reason = CommandDecisionReason.COVERAGE_NOT_EXECUTABLE,
                    )
                }
            }
            // Unreachable after the check on safetyClasses above, but keeps the when exhaustive
            // and refuses if that check changes.
            CommandSafetyClass.UNKNOWN -> CommandDecision(
                operationId = operationId,
                safetyClass = safetyClass,
                allowed = false,
                reason = CommandDecisionReason.CLASSIFICATION_CONFLICT,
            )
        }
    }

    /**
     * Evaluates [request] and returns the allowing [CommandDecision], throwing
     * [CommandDeniedException] — which carries that exact decision — when it is not allowed.
     */
    fun requireAllowed(
        request: FinalPhysicalRequest,
        policy: SmokePolicy,
    ): CommandDecision = evaluate(request, policy).also { decision ->
        if (!decision.allowed) {
            throw CommandDeniedException(decision)
        }
    }

    /**
     * [encoding] tells whether [bytes] carry transport framing; for a
     * [ObdRequestEncoding.TRANSPORT_COMMAND] the framing bytes are stripped before the service
     * byte is classified.
     */
    private fun classifyObdBytes(
        bytes: ByteArray,
        encoding: ObdRequestEncoding,
    ): DiagnosticProviderOperationId? {
        // ISO-8859-1 maps each byte to exactly one char, so no byte is dropped or rejected as
        // malformed; only one trailing carriage return is removed.
        val text =
            bytes.toString(Charsets.ISO_8859_1)
                .removeSuffix("\r")
        // Any other control character, including an embedded CR or LF, rejects the whole request.
        if (text.any { it.code < 0x20 && it != ' ' }) return null
        if (text.any { it.code == 0x7f }) return null

        // Uppercasing lets "atsp6" and "ATSP6" classify the same.
        val hex = text.trim(' ').uppercase()
        if (hex.isBlank()) return null

        // Spaces are removed everywhere, e.g. "01 0C" becomes "010C", so the spacing of hex pairs
        // never matters.
        val compact = hex.replace(" ", "")
        // Every AT command resolves here: the listed ones map to one read-support operation, and
        // all others are refused.
        if (compact.startsWith("AT")) {
            return if (isAuditedReadSupportAdapterCommand(compact)) {
                ProductionCommandPolicyRegistry.ADAPTER_READ_SUPPORT
            } else {
                null
            }
        }
        if (encoding == ObdRequestEncoding.TRANSPORT_COMMAND) {
            // Transport-level form of the read-only flow-control query.
            if (compact == "3000000000000000") {
                return ProductionCommandPolicyRegistry.ISOTP_READ_FLOW_CONTROL
            }
        }

        // An odd digit count or any non-hex character, e.g. "01C" or "01GZ", gives no operation.
        if (compact.length % 2 != 0 || compact.any { it !in "0123456789ABCDEF" }) return null
        val parsed = compact.chunked(2).map { it.toInt(16) }
        // Branch order matters. For example, "0201 0C00 0000 0000" as a transport command parses
        // to [2,1,12,0,0,0,0,0], takes the single-frame branch, and yields [1,12]. "07 02 01 0C"
        // has parsed[1] == size - 2 == 2, so it yields [1,12]. A 4-byte flow-control form has 0x30
        // at index 1, never equal to 2, so it falls through to its own branch.
        val payload =
            when {
                // Single-frame PCI on an 8-byte frame: the first byte is the payload length (1..7).
                encoding == ObdRequestEncoding.TRANSPORT_COMMAND &&
                    parsed.size == 8 &&
                    parsed.first() in 1..7 &&
                    parsed.first() <= parsed.lastIndex ->
                    parsed.drop(1).take(parsed.first())
                // A leading byte followed by a length byte matching the rest: classify what follows them.
                encoding == ObdRequestEncoding.TRANSPORT_COMMAND &&
                    parsed.size >= 3 &&
                    parsed[1] == parsed.size - 2 ->
                    parsed.drop(2)
                // Addressed form of the read-only flow-control query: [address, 0x30, 0x00, 0x00].
                encoding == ObdRequestEncoding.TRANSPORT_COMMAND &&
                    parsed.size == 4 &&
                    parsed[1] == 0x30 &&
                    parsed[2] == 0 &&
                    parsed[3] == 0 ->
                    return ProductionCommandPolicyRegistry.ISOTP_READ_FLOW_CONTROL
                else -> parsed
            }
        // Only the first payload byte, the service id, picks the operation; the bytes that follow
        // are not examined.
        return payload.firstOrNull()?.let(ProductionCommandPolicyRegistry::finalOperationForService)
    }

    // Adapter setup commands accepted as read support: headers, flow control, CAN auto-formatting,
    // receive address and automatic receive.
    // Echo and linefeeds off and the CAN protocol choice are the adapter set-up of the admitted
    // reads (GenericObd2Scanner's admitted set-up, the admitted UDS channel's physical route).
    private fun isAuditedReadSupportAdapterCommand(compact: String): Boolean =
        compact == "ATE0" ||
            compact == "ATL0" ||
            compact.matches(Regex("ATSP[67]")) ||
            compact.matches(Regex("ATH[01]")) ||
            compact.matches(Regex("ATFCSH[0-9A-F]{3,8}")) ||
            compact == "ATFCSD300000" ||
            compact.matches(Regex("ATFCSM[01]")) ||
            compact.matches(Regex("ATCAF[01]")) ||
            compact.matches(Regex("ATSH[0-9A-F]{3,8}")) ||
            compact.matches(Regex("ATCRA[0-9A-F]{3,8}")) ||
            compact == "ATAR"
}
