package com.renratro.controller

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

/** The control screen's jobs: tilt, pedals, tuning and pause, joined to the relay stand-in. */
class DriveTest : AppTest() {

    private lateinit var sensors: ShadowSensorManager
    private val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)

    /** Launches with a gravity sensor and joins room ABCD. */
    private fun drive() {
        launch()
        scenario.onActivity {
            // The gravity sensor is added before the join, so it is already there when the control
            // screen appears. withoutSensorTheScreenSaysSo leaves this step out.
            sensors = shadowOf(it.getSystemService(SensorManager::class.java))
            sensors.addSensor(gravity)
        }
        joinByForm()
        joined()
    }

    /** The gravity sensor reads the phone, held sideways (rotation 90°), rolled 30° to the right. */
    private fun tiltRight() {
        // With the phone held sideways, x = 9.81·cos 30° ≈ 8.496 and y = 9.81·sin 30° ≈ 4.905.
        // RulesTest turns the same reading into a 30° roll at rotation 1.
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(8.496f, 4.905f, 0f)).build(),
        )
    }

    /**
     * This is null until the relay holds a frame. Values are compared exactly, so the steer must
     * arrive as the JSON number 0.846.
     */
    private fun lastFrame(key: String) = relay.frames.lastOrNull()?.getDouble(key)

    @Test fun tiltTurnsTheWheelAndTheFrames() {
        drive()
        compose.onNodeWithText("Tilt to steer · gravity sensor").assertExists()
        tiltRight()
        // The label rounds the steer to two places, while the frame carries 0.846.
        compose.onNodeWithText("+0.85").assertExists()
        until { lastFrame("s") == 0.846 }
    }

    @Test fun withoutSensorTheScreenSaysSo() {
        launch()
        joinByForm()
        compose.onNodeWithText("Tilt to steer · no tilt sensor").assertExists()
    }

    @Test fun pedalsHeldByTouchGoIntoFrames() {
        drive()
        val pedals = listOf("GAS", "BRAKE", "BOOST")
        // Pointer ids 0, 1 and 2 hold all three pedals at once, like three fingers.
        pedals.forEachIndexed { i, p -> compose.onNodeWithContentDescription("$p, hold").performTouchInput { down(i, center) } }
        until { listOf("a", "b", "n").all { lastFrame(it) == 1.0 } }
        pedals.forEachIndexed { i, p -> compose.onNodeWithContentDescription("$p, hold").performTouchInput { up(i) } }
        until { listOf("a", "b", "n").all { lastFrame(it) == 0.0 } }
    }

    @Test fun recenterAndRangeAreKept() {
        drive()
        tiltRight()
        compose.onNodeWithText("Recenter").performClick()
        tiltRight()
        // Recenter took the 30° roll as the new center, so the same tilt now steers by nothing.
        compose.onNodeWithText("+0.00").assertExists()
        compose.onNodeWithText("Calm").performClick()
        // A fresh ViewModel on the same Application reads 30° and 45° back, so both settings
        // outlive the instance they were set on.
        val next = ControllerViewModel(ApplicationProvider.getApplicationContext())
        assertEquals(30f, next.centerDeg, 0.1f)
        assertEquals(45f, next.maxDeg)
    }

    @Test fun pauseStopsTheSensorAndReleasesPedals() {
        drive()
        assertTrue(composeView().keepScreenOn)
        compose.onNodeWithContentDescription("GAS, hold").performTouchInput { down(center) }
        until { lastFrame("a") == 1.0 }
        // STARTED pauses the activity. The sensor listener must be gone, and gas must read 0 even
        // though the finger is still down.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertTrue(sensors.listeners.isEmpty())
        until { lastFrame("a") == 0.0 }
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithContentDescription("GAS, hold").performTouchInput { up() }
        compose.onNodeWithText("Leave").performClick()
        compose.onNodeWithText("Join").assertExists()
        assertFalse(composeView().keepScreenOn)
    }

    private fun composeView(): View {
        lateinit var view: View
        scenario.onActivity { view = (it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) }
        return view
    }
}
