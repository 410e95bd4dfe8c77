/*
 * Lists four outcomes of a batch mechanism: accepted, rejected, malformed, transport failure.
 */
package zenvolor.obd

enum class BatchMechanismOutcome { ACCEPTED, REJECTED, MALFORMED, TRANSPORT_FAILURE }
