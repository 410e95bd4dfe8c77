/*
 * Wraps a binding with a generation guard. A session request's generation is compared with the
 * supplied counter before and after the binding call, and a mismatch yields StaleGeneration. The
 * listener registered in init lets binding callbacks drive state, and execute only calls the
 * binding while state is CONNECTED and binding.isConnected is true. An OutcomeUnknown result
 * records its generation as invalidated and sets DISCONNECTED. Until the counter moves past that
 * generation, bind is refused and older session requests are rejected.
 */
package zenvolor.ediabas.host

/**
 * Generation-aware client for EDIABAS host service bindings.
 *
 * The binding owns the concrete connection handling. This client owns the
 * generation and ambiguous-outcome policy.
 */
class EdiabasHostClient(
    private val binding: EdiabasHostBinding,
    private val currentGeneration: () -> Long,
) : EdiabasHostBindingListener {
    /**
     * Highest generation with an unknown outcome. It is null until the first one, and maxOf only
     * lets it grow.
     */
    private var invalidatedGeneration: Long? = null

    var state: EdiabasHostClientState = EdiabasHostClientState.IDLE
        private set

    init {
        binding.setListener(this)
        // Matches state to a binding that is already connected when the client is built.
        if (binding.isConnected) state = EdiabasHostClientState.CONNECTED
    }

    fun currentGeneration(): Long = currentGeneration.invoke()

    fun bind(): Boolean {
        // Binding is refused while the generation is at or below the limit. With limit 5,
        // generation 5 returns false and generation 6 goes on.
        invalidatedGeneration?.let { limit ->
            if (currentGeneration() <= limit) {
                state = EdiabasHostClientState.DISCONNECTED
                return false
            }
        }
        // Repeated calls do not bind again.
        if (state == EdiabasHostClientState.BINDING || state == EdiabasHostClientState.CONNECTED) return true
        state = EdiabasHostClientState.BINDING
        return binding.bind().also { if (!it) state = EdiabasHostClientState.DISCONNECTED }
    }

    suspend fun execute(request: EdiabasHostRequest): EdiabasHostResult {
        val startGeneration = currentGeneration()
        val sessionRequest = request as? EdiabasHostSessionRequest
        invalidatedGeneration?.let { limit ->
            if (sessionRequest != null && sessionRequest.session.generation <= limit) {
                // The second value is the first generation that is accepted. Session generation 3
                // with limit 4 gives StaleGeneration(3, 5).
                return EdiabasHostResult.StaleGeneration(sessionRequest.session.generation, limit + 1L)
            }
        }
        // Requests without a session skip every generation check.
        if (sessionRequest != null && sessionRequest.session.generation != startGeneration) {
            return EdiabasHostResult.StaleGeneration(sessionRequest.session.generation, startGeneration)
        }
        if (state != EdiabasHostClientState.CONNECTED || !binding.isConnected) {
            return EdiabasHostResult.HostUnavailable(state)
        }

        val result = binding.execute(request)
        val endGeneration = currentGeneration()
        // The generation changed during the call, so the result is dropped. An unknown outcome
        // still invalidates the session generation, but state is left unchanged.
        if (sessionRequest != null && endGeneration != sessionRequest.session.generation) {
            if (result is EdiabasHostResult.OutcomeUnknown) {
                invalidatedGeneration = maxOf(
                    invalidatedGeneration ?: Long.MIN_VALUE,
                    sessionRequest.session.generation,
                )
            }
            return EdiabasHostResult.StaleGeneration(sessionRequest.session.generation, endGeneration)
        }
        // The session's generation replaces the one the binding reported. Requests without a
        // session keep the binding's value.
        val normalized = when (result) {
            is EdiabasHostResult.OutcomeUnknown -> result.copy(
                invalidatedGeneration = sessionRequest?.session?.generation ?: result.invalidatedGeneration,
            )
            else -> null
        }
        if (normalized != null) {
            invalidatedGeneration = maxOf(
                invalidatedGeneration ?: Long.MIN_VALUE,
                normalized.invalidatedGeneration,
            )
            state = EdiabasHostClientState.DISCONNECTED
            return normalized
        }
        return result
    }

    fun close() {
        binding.unbind()
        state = EdiabasHostClientState.DISCONNECTED
    }

    override fun onConnected() {
        state = EdiabasHostClientState.CONNECTED
    }

    override fun onDisconnected() {
        state = EdiabasHostClientState.DISCONNECTED
    }

    override fun onBindingDied() {
        state = EdiabasHostClientState.DEAD
    }

    /**
     * Treated the same as a dead binding, so state becomes DEAD.
     */
    fun onServiceDied() = onBindingDied()
}
