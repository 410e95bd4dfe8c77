/*
 * Lists connection states; each label spells its constant's name in capitals.
 */
package zenvolor.ui.state

enum class ConnectionStatus(val label: String) {
    DISCONNECTED("DISCONNECTED"),
    CONNECTING("CONNECTING"),
    RECONNECTING("RECONNECTING"),
    CONNECTED("CONNECTED"),
    POLLING("POLLING"),
    ERROR("ERROR")
}
