/*
 * Lists RoutineControl subfunctions; routineControlCommand sends each id as the request's
 * subfunction byte.
 */
package com.welrivex.dashobd.uds.routine

enum class RoutineControlSubfunction(val id: Int) {
    START(0x01),
    STOP(0x02),
    REQUEST_RESULTS(0x03),
}
