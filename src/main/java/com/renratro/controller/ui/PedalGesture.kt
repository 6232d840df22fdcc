package com.renratro.controller.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * One press gesture for a pedal: wait for a touch-down, mark pressed + on, fire a haptic tick,
 * then hold until finger-up (lifted or cancelled).
 */
internal suspend fun AwaitPointerEventScope.awaitPedalPress(
    onChange: (Boolean) -> Unit,
    haptics: HapticFeedback,
    pressed: MutableState<Boolean>,
) {
    // Passing false still registers a press when another handler already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    pressed.value = true; onChange(true)
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // This returns on lift and on cancellation alike, so both paths reach the release below.
    waitForUpOrCancellation()
    pressed.value = false; onChange(false)
}
