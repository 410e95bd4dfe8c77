/*
 * Checks a Mode 08 request: the identifier and every payload byte must be in 0..0xFF, and the
 * payload must have one to six bytes.
 */
package zenvolor.obd

object SaeControlRequestValidator {
    fun isValidMode08(identifier: Int, payload: List<Int>): Boolean =
        identifier in 0..0xFF &&
            payload.size in 1..6 &&
            payload.all { it in 0..0xFF }
}
