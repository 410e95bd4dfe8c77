/*
 * Marks host requests that must carry the session descriptor they target.
 */
package zenvolor.ediabas.host

sealed interface EdiabasHostSessionRequest : EdiabasHostRequest {
    val session: EdiabasHostSessionDescriptor
}
