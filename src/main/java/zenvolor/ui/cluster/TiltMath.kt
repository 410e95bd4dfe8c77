package zenvolor.ui.cluster

/**
 * Rotations other than 90, 180 or 270 return roll unchanged.
 */
object TiltMath {

    /** Maps raw landscape pitch/roll to the rendered landscape axis for a rotation of 0/90/180/270 degrees. */
    fun remapTiltDegrees(pitchDegrees: Float, rollDegrees: Float, rotation: Int): Float = when (rotation) {
        90 -> -pitchDegrees
        270 -> pitchDegrees
        180 -> -rollDegrees
        else -> rollDegrees
    }

}
