package com.renratro.controller.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Turns keep-screen-on off when the gameplay screen leaves composition. */
internal class KeepScreenOnDisposeEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        // The flag stays set on the view until it is cleared here.
        view.keepScreenOn = false
    }
}
