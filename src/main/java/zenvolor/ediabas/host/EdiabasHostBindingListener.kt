/*
 * Lifecycle callbacks from a binding; EdiabasHostClient maps each one to a state.
 */
package zenvolor.ediabas.host

interface EdiabasHostBindingListener {
    fun onConnected()
    fun onDisconnected()
    fun onBindingDied()
}
