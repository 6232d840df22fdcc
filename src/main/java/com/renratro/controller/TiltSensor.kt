package com.renratro.controller

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager

/**
 * Orientation-aware tilt steering on top of [Steering]: reads the gravity sensor (or a low-pass-filtered
 * accelerometer as a fallback) and reports a signed roll angle (left negative, right positive) around the
 * flat position. Listening runs between [start] and [stop].
 */
class TiltSensor(private val context: Context, private val onRoll: (Float) -> Unit) : SensorEventListener {

    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gravitySensor: Sensor? = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private val accelSensor: Sensor? = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val filtered = FloatArray(3)
    private var primed = false

    val available: Boolean get() = gravitySensor != null || accelSensor != null

    /** Human-readable source for the HUD: "gravity sensor", "accelerometer" or "none". */
    val sourceName: String get() = when {
        gravitySensor != null -> "gravity sensor"
        accelSensor != null -> "accelerometer"
        else -> "none"
    }

    fun start() {
        // The gravity sensor wins when both exist. With neither sensor, start does nothing.
        val sensor = gravitySensor ?: accelSensor ?: return
        // The first accelerometer sample after a restart reseeds the filter instead of blending
        // with stale values.
        primed = false
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() = manager.unregisterListener(this)

    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Accelerometer = gravity + linear acceleration: low-pass to approximate a steadier gravity.
            val alpha = if (primed) 0.2f else 1f
            // With alpha 1 the first sample is copied as is. Each later sample moves the filter
            // 20% toward the new reading.
            for (i in 0..2) filtered[i] += alpha * (v[i] - filtered[i])
            primed = true
        } else {
            // Gravity-sensor values need no smoothing, so they are copied straight in.
            for (i in 0..2) filtered[i] = v[i]
        }
        // Rotation is read on every event, so turning the screen mid-session is picked up.
        onRoll(Steering.rollDegrees(filtered[0], filtered[1], filtered[2], displayRotation()))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun displayRotation(): Int {
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
        // A null display falls back to the portrait mapping.
        return display?.rotation ?: Surface.ROTATION_0
    }
}
