/*
 * Client lifecycle states; execute reaches the binding only in CONNECTED.
 */
package zenvolor.ediabas.host

enum class EdiabasHostClientState { IDLE, BINDING, CONNECTED, DEAD, DISCONNECTED }
