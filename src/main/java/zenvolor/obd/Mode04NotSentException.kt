/*
 * Thrown by clearAndVerifyDetailed when the Mode 04 request was never dispatched.
 */
package zenvolor.obd

class Mode04NotSentException(message: String) : IllegalStateException(message)
