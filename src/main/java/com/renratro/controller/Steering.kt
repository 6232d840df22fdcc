package com.renratro.controller

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Pure, platform-free tilt math.
 * All functions here are deterministic: feed gravity-sensor axes + screen rotation, get a roll angle and
 * a steering value — no Android framework needed (the `Pair` is plain Kotlin).
 */
object Steering {

    /**
     * Reduces device-frame gravity axes to a signed roll angle in degrees (left negative, right positive),
     * orientation-aware. `asin(-gx_screen / |g|)`: flat → 0°, and
     * nothing-held (free-fall, ~0 magnitude) → 0° rather than NaN.
     */
    fun rollDegrees(gx: Float, gy: Float, gz: Float, rotation: Int): Float {
        val mag = sqrt(gx * gx + gy * gy + gz * gz)
        // Gravity is about 9.8 m/s², so a magnitude below 1 means no usable gravity. Returning 0
        // avoids dividing by a near-zero length.
        if (mag < 1f) return 0f
        val gxScreen = toScreen(gx, gy, rotation).first
        // Float rounding can push the ratio just past ±1, where asin returns NaN.
        val sinRoll = (-gxScreen / mag).coerceIn(-1f, 1f)
        return Math.toDegrees(asin(sinRoll).toDouble()).toFloat()
    }

    /**
     * Maps sensor axes (device / natural orientation) to screen-aligned axes for
     * the given [rotation] (`Display.Rotation`: SURFACE_ROTATION_0..3).
     */
    fun toScreen(gx: Float, gy: Float, rotation: Int): Pair<Float, Float> = when (rotation) {
        1 -> Pair(-gy, gx)      // 90°
        2 -> Pair(-gx, -gy)     // 180°
        3 -> Pair(gy, -gx)      // 270°
        else -> Pair(gx, gy)    // 0° (portrait) and default
    }

    /**
     * Maps an absolute roll (degrees) to a steering value in [-1..1] with a dead-zone around [centerDeg]
     * (so the hand's resting tilt isn't read as steering) reaching full lock at [maxDeg] from the
     * center. Symmetric: same left/right.
     */
    fun toSteer(rollDeg: Float, centerDeg: Float, maxDeg: Float): Float {
        val delta = rollDeg - centerDeg
        val mag = abs(delta)
        if (mag < DEADZONE_DEG) return 0f
        // maxDeg must exceed DEADZONE_DEG for a proportional ramp. Example: maxDeg 20 and 11.25°
        // off center gives (11.25 - 2.5) / 17.5 = 0.5.
        val unit = ((mag - DEADZONE_DEG) / (maxDeg - DEADZONE_DEG)).coerceIn(0f, 1f)
        return sign(delta) * unit
    }

    const val DEADZONE_DEG = 2.5f
}
