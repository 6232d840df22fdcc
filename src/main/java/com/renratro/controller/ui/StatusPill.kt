/*
 * Turns the connection part of a UiState into a dot color and a one-line label, then draws them as
 * a rounded pill. describe makes every choice and has no Compose calls, so StatusPill only lays
 * out its result, and the same label feeds both the visible Text and the accessibility
 * description.
 */
package com.renratro.controller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renratro.controller.LinkState
import com.renratro.controller.UiState

/**
 * The when is an expression with no else, so every LinkState case must be listed; a new case will
 * not compile until it gets a color and label here.
 */
fun describe(ui: UiState): Pair<Color, String> = when (val l = ui.link) {
    LinkState.Idle -> Palette.muted to "Not connected"
    LinkState.Connecting -> Palette.warn to "Connecting to ${ui.room}…"
    is LinkState.Connected ->
        if (l.hostPresent) {
            // A null round-trip time drops this segment, while 42 becomes " · 42 ms".
            val rtt = ui.rttMs?.let { " · $it ms" }.orEmpty()
            // A send rate of zero or less is hidden, so with 42 ms and 60 Hz the label reads "Room
            // R · 42 ms · 60 Hz".
            val rate = if (ui.sentHz > 0) " · ${ui.sentHz} Hz" else ""
            Palette.ok to "Room ${ui.room}$rtt$rate"
        } else {
            Palette.warn to "Room ${ui.room} · game tab closed, waiting…"
        }
    is LinkState.Reconnecting -> Palette.warn to "Reconnecting (try ${l.attempt})…"
    is LinkState.Failed -> Palette.bad to l.message
}

/** Prominent connection readout: colored dot + state + live numbers. */
@Composable
fun StatusPill(ui: UiState, modifier: Modifier = Modifier) {
    val (color, text) = describe(ui)
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Palette.surface)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .semantics { contentDescription = "Connection: $text" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        // maxLines = 1 keeps the pill one row high even for a long failure message.
        Text(text, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
