/*
 * Thrown by clearAndVerifyDetailed when Mode 04 was sent without usable verification.
 */
package zenvolor.obd

class Mode04OutcomeUnknownException(message: String) : IllegalStateException(message)
