/*
 * Builds the landscape driving-controller screen: BRAKE and GAS pedals on the outer columns, and a
 * centre column with status, a tilt-driven wheel, recenter, sensitivity presets and BOOST. Each
 * pedal reports press and release as booleans to its ViewModel setter. A TiltSensor sends roll
 * readings to vm.onRoll while the screen is resumed. The steer value drawn by the wheel comes back
 * in from the caller as a parameter and is not read from the sensor here. The sensitivity chips
 * write vm.maxDeg directly, and the screen is kept awake while this view is composed.
 */
package com.renratro.controller.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.renratro.controller.ControllerViewModel
import com.renratro.controller.TiltSensor
import com.renratro.controller.UiState

/**
 * Controller screen: BRAKE on the left, GAS on the right, and in the middle
 * the status row, the tilt wheel and the recenter / sensitivity / BOOST row.
 */
@Composable
fun ControlScreen(
    ui: UiState,
    vm: ControllerViewModel,
    steer: Float,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Remembered without keys, so one TiltSensor instance survives recompositions and is the same
    // object the resume effect below is keyed on.
    val sensor = remember { TiltSensor(context) { vm.onRoll(it) } }

    // Run the tilt sensor while resumed, and keep the display awake.
    LifecycleResumeEffect(sensor) {
        // start() runs on every resume; LifecycleResumeEffect requires the block to return its
        // pause-or-dispose result, which is what SensorStopEffect supplies.
        sensor.start()
        SensorStopEffect(sensor, vm)
    }
    DisposableEffect(view) {
        // Set when the view enters composition. DisposableEffect must end with a dispose result,
        // which comes from KeepScreenOnDisposeEffect.
        view.keepScreenOn = true
        KeepScreenOnDisposeEffect(view)
    }

    // Column weights 0.27 + 0.46 + 0.27 sum to 1, so the three columns share the width left after
    // the 12dp padding and the two 12dp gaps.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .safeDrawingPadding()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // --- left: BRAKE ----------------------------------------------------
        Pedal(
            label = "BRAKE",
            color = Palette.red,
            modifier = Modifier.weight(0.27f).fillMaxHeight(),
            onChange = vm::setBrake,
        )

        // --- center: wheel + controls ---------------------------------------
        Column(
            modifier = Modifier.weight(0.46f).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A weight with fill = false lets the pill shrink when text is long, so the Leave
                // button keeps its room without the pill being stretched.
                StatusPill(ui = ui, modifier = Modifier.weight(1f, fill = false))
                TextButton(onClick = { vm.leave() }) {
                    Text(
                        "Leave",
                        color = Palette.muted,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // weight(1f) gives the wheel all vertical space left between the top status row and
            // the bottom control row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // When the sensor reports unavailable, a fixed label replaces its source name
                // under the wheel.
                Wheel(
                    steer = steer,
                    sensorName = if (sensor.available) sensor.sourceName else "no tilt sensor",
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    TextButton(onClick = { vm.recenter() }) {
                        Text(
                            "Recenter",
                            color = Palette.accent,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Sensitivity(vm)
                }

                // The circle shape also makes Pedal pick the smaller 20sp label.
                Pedal(
                    label = "BOOST",
                    color = Palette.boost,
                    modifier = Modifier.size(112.dp),
                    shape = CircleShape,
                    onChange = vm::setBoost,
                )
            }
        }

        // --- right: GAS -----------------------------------------------------
        Pedal(
            label = "GAS",
            color = Palette.gas,
            modifier = Modifier.weight(0.27f).fillMaxHeight(),
            onChange = vm::setAccel,
        )
    }
}

/** A big momentary press-and-hold pedal. */
@Composable
private fun Pedal(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(22.dp),
    onChange: (Boolean) -> Unit,
) {
    // Local pressed flag drives only the visuals; the ViewModel learns of presses through
    // onChange.
    var pressed by remember { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    // Fades between the full colour when held and 22% alpha when idle in 60 ms, fast enough to
    // feel immediate.
    val bg by animateColorAsState(
        targetValue = if (pressed) color else color.copy(alpha = 0.22f),
        animationSpec = tween(60),
        label = "pedal",
    )
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = tween(60),
        label = "pedalScale",
    )

    // graphicsLayer comes first so the 0.96 press scale shrinks the clip, fill and border
    // together.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(shape)
            .background(bg)
            .border(2.dp, color.copy(alpha = 0.7f), shape)
            .semantics {
                role = Role.Button
                contentDescription = "$label, hold"
            }
            .pointerInput(Unit) {
                // awaitEachGesture restarts this block after each gesture ends, so every new touch
                // produces exactly one true followed by one false.
                awaitEachGesture {
                    // Press on the first finger down, release when that same
                    // finger lifts.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    pressed = true
                    onChange(true)
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Only the first finger's pointer id is followed; other fingers landing on the
                    // pedal neither press nor release it.
                    var tracked = down
                    while (true) {
                        val event = awaitPointerEvent()
                        val change =
                            event.changes.find { it.id == tracked.id } ?: continue
                        if (!change.pressed) break
                        tracked = change
                    }
                    // Reached once the tracked finger reports not pressed; the visuals and the
                    // ViewModel are released together.
                    pressed = false
                    onChange(false)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = if (shape == CircleShape) 20.sp else 26.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
        )
    }
}

/**
 * The tilt-steered wheel: a ring rotated by 90° times [steer].
 */
@Composable
private fun Wheel(steer: Float, sensorName: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // Height is 78% of the space given, then aspectRatio makes it square, so the ring is not
        // stretched.
        Box(modifier = Modifier.fillMaxHeight(0.78f).aspectRatio(1f), contentAlignment = Alignment.Center) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .rotate(90f * steer),
            ) {
                // For a 200px canvas, r = 100 and stroke = 16; the rim is drawn at radius 92 so
                // its outer edge touches the canvas edge.
                val r = size.minDimension / 2f
                val stroke = r * 0.16f
                // Outer ring = the steering wheel rim.
                drawCircle(
                    color = Palette.surfaceHigh,
                    radius = r - stroke / 2,
                    center = center,
                    style = Stroke(width = stroke),
                )
                // Cross spokes.
                val c = center
                // The horizontal spoke runs across the full inner width, e.g. from c.x - 84 to c.x
                // + 84 when r = 100.
                drawLine(
                    Palette.surfaceHigh,
                    start = Offset(c.x - r + stroke, c.y),
                    end = Offset(c.x + r - stroke, c.y),
                    strokeWidth = stroke * 0.7f,
                )
                // This spoke runs only from the centre downward, so together with the horizontal
                // one the spokes form a T with the top left open for the tick.
                drawLine(
                    Palette.surfaceHigh,
                    start = c,
                    end = Offset(c.x, c.y + r - stroke),
                    strokeWidth = stroke * 0.7f,
                )
                // Hub.
                drawCircle(Palette.surface, radius = r * 0.22f)
                // Top accent tick; rotates with the ring.
                drawLine(
                    color = Palette.accent,
                    start = Offset(c.x, c.y - r + 2f),
                    end = Offset(c.x, c.y - r + stroke + 4f),
                    strokeWidth = stroke * 0.5f,
                    cap = StrokeCap.Round,
                )
            }
        }
        // "%+.2f" always shows a sign and two decimals, e.g. 0.5 becomes "+0.50" and -0.123
        // becomes "-0.12". It uses the default locale's decimal separator.
        Text(
            text = String.format("%+.2f", steer),
            color = Palette.text,
            fontSize = 16.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            text = "Tilt to steer · $sensorName",
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Shows three tilt-range presets as chips. The selected chip is tracked in local Compose state
 * seeded from vm.maxDeg, and clicking a chip writes the value both locally and to the ViewModel.
 * The local write is what recomposes the selection here.
 */
@Composable
private fun Sensitivity(vm: ControllerViewModel) {
    // Local copy of the VM's tilt range, updated when a chip is clicked.
    var maxDeg by remember { mutableFloatStateOf(vm.maxDeg) }
    // Preset tilt ranges; a smaller range is twitchier.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Selection is an exact float comparison against these presets, so if vm.maxDeg starts at
        // any other value, e.g. 30, no chip appears selected until one is clicked.
        listOf("Calm" to 45f, "Normal" to 35f, "Twitchy" to 25f).forEach { (name, deg) ->
            FilterChip(
                selected = (maxDeg == deg),
                onClick = { maxDeg = deg; vm.maxDeg = deg },
                label = { Text(name, fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Palette.surfaceHigh,
                ),
            )
        }
    }
}
