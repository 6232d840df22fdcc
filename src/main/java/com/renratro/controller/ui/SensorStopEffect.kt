package com.renratro.controller.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

import com.renratro.controller.ControllerViewModel
import com.renratro.controller.TiltSensor

/** Stops the sensor and releases every control on pause or dispose. */
internal class SensorStopEffect(
    private val sensor: TiltSensor,
    private val vm: ControllerViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        sensor.stop()
        // Releasing every pedal here keeps a control held at pause time from staying on after the
        // sensor stops.
        vm.setAccel(false); vm.setBrake(false); vm.setBoost(false)
    }
}
