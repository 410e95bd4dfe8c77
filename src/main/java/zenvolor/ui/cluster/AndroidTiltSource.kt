/*
 * Turns device gravity readings into a gauge tilt angle, published as StateFlows. The sensor
 * listener stores the latest x and y gravity components, and the orientation listener sets a gauge
 * rotation snapped to 0, 90, 180 or 270. Each callback then recomputes the tilt by rotating the
 * stored gravity vector by that rotation. start registers both listeners once and stop removes
 * them, guarded by isRegistered. Without a SensorManager nothing is registered and both flows stay
 * at 0.
 */
package zenvolor.ui.cluster

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.OrientationEventListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class AndroidTiltSource(private val context: Context) : TiltSource {
    private val _tiltDegrees = MutableStateFlow(0f)
    override val tiltDegrees: StateFlow<Float> = _tiltDegrees.asStateFlow()

    private val _gaugeRotationDegrees = MutableStateFlow(0f)
    override val gaugeRotationDegrees: StateFlow<Float> = _gaugeRotationDegrees.asStateFlow()

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val gravitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private val accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private var isRegistered = false

    private var latestGravityX = 0f
    private var latestGravityY = 0f

    private val orientationListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return
            }
            val quantizedOrientation = quantizeOrientationDegrees(orientation)
            // Rotation is the complement of the snapped orientation: 90 gives 270 and 0 gives 0,
            // so the gauge turns against the device.
            _gaugeRotationDegrees.value = ((360 - quantizedOrientation) % 360).toFloat()
            updateTiltFromGravity()
        }
    }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor?.type) {
                Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER -> {
                    // A reading with fewer than two values is dropped, and the stored components
                    // keep their earlier values.
                    latestGravityX = event.values.getOrNull(0) ?: return
                    latestGravityY = event.values.getOrNull(1) ?: return
                    updateTiltFromGravity()
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /** Rounds the raw orientation to the nearest multiple of 90 degrees in 0..270. */
    private fun quantizeOrientationDegrees(raw: Int): Int =
        (((raw + 45) / 90) * 90 % 360).let { if (it < 0) it + 360 else it }

    private fun updateTiltFromGravity() {
        val rotationRad = (_gaugeRotationDegrees.value.toDouble() * PI / 180.0).toFloat()
        // Projects gravity onto the gauge's horizontal axis; at rotation 0 this is just the x
        // component.
        val worldX = latestGravityX * cos(rotationRad) + latestGravityY * sin(rotationRad)
        // Full gravity maps to 30 degrees: worldX 4.9 gives about 15, and anything beyond ±9.8 is
        // clamped to ±30.
        val tiltDegrees = (worldX / 9.80665f) * 30f
        _tiltDegrees.value = tiltDegrees.coerceIn(-30f, 30f)
    }

    fun start() {
        if (isRegistered) return
        val sm = sensorManager ?: return

        // Starts from rotation 0 until the first orientation callback arrives.
        _gaugeRotationDegrees.value = quantizeOrientationDegrees(0).toFloat()
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }

        // Both sensors feed the same listener, so whichever reports last sets the stored
        // components.
        gravitySensor?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        accelerometerSensor?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        isRegistered = true
    }

    fun stop() {
        if (!isRegistered) return
        orientationListener.disable()
        sensorManager?.unregisterListener(listener)
        isRegistered = false
    }
}
