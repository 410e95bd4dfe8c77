package zenvolor.ui.cluster

/**
 * Stato volatile del tilt condiviso tra componenti.
 */
object TiltState {
    /** Tilt corrente in gradi. */
    @Volatile var fuelTiltDegrees: Float = 0f

    /** Rotazione in gradi. */
    @Volatile var rotationDeg: Int = 0
}
