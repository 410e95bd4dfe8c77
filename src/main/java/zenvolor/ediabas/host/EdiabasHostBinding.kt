package zenvolor.ediabas.host

/** Connection lifecycle and request execution of a binding to the EDIABAS host service. */
interface EdiabasHostBinding {
    val isConnected: Boolean
    /**
     * Default does nothing, so that binding never reports connection changes to the client.
     */
    fun setListener(listener: EdiabasHostBindingListener) = Unit
    fun bind(): Boolean
    suspend fun execute(request: EdiabasHostRequest): EdiabasHostResult
    fun unbind()
}
