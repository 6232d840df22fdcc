/*
 * Unit checks of the pure rules: cleaning and validating room codes, normalizing and displaying
 * relay addresses, parsing pairing text, reading roll from gravity for each screen rotation, the
 * steer curve, and the status pill's color and wording for each LinkState.
 */
package com.renratro.controller

import com.renratro.controller.ui.Palette
import com.renratro.controller.ui.describe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: pairing text, tilt math and the status pill's wording. */
class RulesTest {

    @Test fun roomCodes() {
        // Lowercase letters are raised, and the dash, 0 and 1 are dropped. 0 is not a code
        // character, which is why ABC0 fails.
        assertEquals("ABCD", Pairing.cleanCode("ab-c0d1e"))
        assertTrue(Pairing.isValidCode("HJ29"))
        assertFalse(Pairing.isValidCode("ABC"))
        assertFalse(Pairing.isValidCode("ABC0"))
        assertFalse(Pairing.isValidCode("abcd"))
    }

    @Test fun serverAddresses() {
        assertEquals("ws://relay.local:8787/ws", Pairing.normalizeServer(" relay.local "))
        assertEquals("ws://relay.local:9000/ws", Pairing.normalizeServer("http://relay.local:9000/x"))
        assertEquals("wss://relay.example/ws", Pairing.normalizeServer("https://relay.example"))
        assertEquals("wss://relay.example:443/ws", Pairing.normalizeServer("wss://relay.example:443"))
        assertEquals("ws://[::1]:9000/ws", Pairing.normalizeServer("[::1]:9000"))
        assertNull(Pairing.normalizeServer("  "))
        assertNull(Pairing.normalizeServer("ftp://relay.local"))
        assertEquals("relay.local:8787", Pairing.displayServer("ws://relay.local:8787/ws"))
        assertEquals("https://relay.example", Pairing.displayServer("wss://relay.example/ws"))
    }

    @Test fun pairingPayloads() {
        // A bare code needs the fallback server and gives null without one. A game page URL yields
        // its room plus its host's /ws address, and a renratro link's server is percent-decoded.
        assertEquals(Pairing.Target("ws://relay.local:9000/ws", "ABCD"), Pairing.parse(" abcd ", "relay.local:9000"))
        assertNull(Pairing.parse("ABCD"))
        assertEquals(
            Pairing.Target("wss://game.example/ws", "WXYZ"),
            Pairing.parse("https://game.example/play?room=wxyz"),
        )
        assertEquals(
            Pairing.Target("ws://game.local:5173/ws", "ABCD"),
            Pairing.parse("http://game.local:5173/?room=ABCD"),
        )
        assertEquals(
            Pairing.Target("ws://relay.local:9000/ws", "HJ29"),
            Pairing.parse("renratro://join?server=relay.local%3A9000&room=HJ29"),
        )
        assertNull(Pairing.parse("renratro://join?room=HJ29"))
        assertNull(Pairing.parse("https://game.example/?room=AB"))
        assertNull(Pairing.parse("hello there", "relay.local"))
    }

    @Test fun rollFollowsScreenRotation() {
        assertEquals(0f, Steering.rollDegrees(0f, 0f, 9.81f, 0), 0.01f)
        // Each case is one 30° roll, with 9.81 m/s² split into 4.905 and 8.496. For rotations 0 to
        // 2 it lies on the axes that rotation turns sideways. The rotation-3 case gives −30°.
        assertEquals(30f, Steering.rollDegrees(-4.905f, 8.496f, 0f, 0), 0.1f)
        assertEquals(30f, Steering.rollDegrees(8.496f, 4.905f, 0f, 1), 0.1f)
        assertEquals(30f, Steering.rollDegrees(4.905f, -8.496f, 0f, 2), 0.1f)
        assertEquals(-30f, Steering.rollDegrees(0f, 4.905f, 8.496f, 3), 0.1f)
        // A reading far weaker than gravity gives exactly 0.
        assertEquals(0f, Steering.rollDegrees(0.2f, 0.1f, 0.3f, 0), 0f)
    }

    @Test fun steeringHasDeadZoneRampAndFullLock() {
        // Here 12.4° is 2.4° from the 10° center, inside the dead zone. The asserted points fit a
        // 2.5° dead zone with a linear ramp to full lock at 20°: (11.25 − 2.5) / (20 − 2.5) = 0.5.
        assertEquals(0f, Steering.toSteer(12.4f, 10f, 20f), 0f)
        assertEquals(0.5f, Steering.toSteer(11.25f, 0f, 20f), 0.001f)
        assertEquals(-0.5f, Steering.toSteer(-1.25f, 10f, 20f), 0.001f)
        assertEquals(1f, Steering.toSteer(50f, 0f, 20f), 0f)
        assertEquals(-1f, Steering.toSteer(-50f, 0f, 20f), 0f)
    }

    @Test fun statusPillDescribesEachLinkState() {
        val ui = UiState(room = "ABCD")
        assertEquals(Palette.muted to "Not connected", describe(UiState()))
        assertEquals(Palette.warn to "Connecting to ABCD…", describe(ui.copy(link = LinkState.Connecting)))
        assertEquals(
            Palette.ok to "Room ABCD · 42 ms · 30 Hz",
            describe(ui.copy(link = LinkState.Connected(true), rttMs = 42, sentHz = 30)),
        )
        assertEquals(Palette.ok to "Room ABCD", describe(ui.copy(link = LinkState.Connected(true))))
        assertEquals(
            Palette.warn to "Room ABCD · game tab closed, waiting…",
            describe(ui.copy(link = LinkState.Connected(false), rttMs = 42, sentHz = 30)),
        )
        // The attempt number is shown but the reason (EOF) is not. Earlier, with the host absent,
        // round trip and rate were left out.
        assertEquals(Palette.warn to "Reconnecting (try 2)…", describe(ui.copy(link = LinkState.Reconnecting(2, "EOF"))))
        assertEquals(Palette.bad to "No room WXYZ", describe(UiState(link = LinkState.Failed("No room WXYZ"))))
    }
}
