package com.renratro.controller

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.RelayStub

/** The link jobs: the app's RelayConnection talking to the relay stand-in over a real socket. */
class LinkTest : AppTest() {

    private val link get() = vm.ui.value.link

    @Test fun joinGoesConnectingThenConnected() {
        launch()
        fillForm()
        // This is called directly rather than by a tap, so the state can be read before the relay
        // has replied.
        vm.joinFromForm()
        assertEquals(LinkState.Connecting, link)
        joined()
        compose.onNodeWithText("Room ABCD", substring = true).assertExists()
    }

    @Test fun inputFramesFlowAtAbout30HzOnceJoined() {
        // This relay answers each join 300 ms late: no frame may come before "joined".
        val slow = object : RelayStub() {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                Thread.sleep(300)
                super.onOpen(conn, handshake)
            }
        }
        try {
            slow.setHost("ABCD", true)
            launch()
            joinByForm(address = slow.open())
            until { link == LinkState.Connected(true) }
            // until polls in 10 ms steps, so up to two frames sent just after joined are allowed.
            assertTrue("${slow.frames.size} frames by the time of joining", slow.frames.size <= 2)
            vm.setAccel(true)
            vm.setBoost(true)
            // The first 100 ms let frames with the new pedal values through, and only then does
            // counting start.
            pass(100)
            slow.frames.clear()
            pass(1000)
            val frames = slow.frames.toList()
            // About 30 Hz means about 30 frames a second, and 20 to 40 allows for timing. The q of
            // each frame must be higher than the one before.
            assertTrue("${frames.size} frames in 1 s", frames.size in 20..40)
            assertTrue(frames.zipWithNext().all { (a, b) -> b.getInt("q") > a.getInt("q") })
            val last = frames.last()
            // No tilt sensor was added, so steer stays 0. Gas and boost are 1 and brake is 0.
            assertEquals(listOf(0.0, 1, 0, 1), listOf(last.getDouble("s"), last.getInt("a"), last.getInt("b"), last.getInt("n")))
        } finally {
            slow.stop(1000)
        }
    }

    @Test fun pongGivesRoundTripShownWithRate() {
        launch()
        joinByForm()
        until { vm.ui.value.rttMs != null && vm.ui.value.sentHz > 0 }
        // These are parts of a pill such as "Room ABCD · 42 ms · 30 Hz".
        compose.onNodeWithText(" ms · ", substring = true).assertExists()
        compose.onNodeWithText(" Hz", substring = true).assertExists()
    }

    @Test fun hostLeavingAndComingBack() {
        launch()
        joinByForm()
        joined()
        relay.setHost("ABCD", false)
        until { link == LinkState.Connected(false) }
        compose.onNodeWithText("Room ABCD · game tab closed, waiting…").assertExists()
        relay.setHost("ABCD", true)
        joined()
        compose.onNodeWithText("game tab closed", substring = true).assertDoesNotExist()
    }

    @Test fun noRoomBeforeAnyJoinFails() {
        launch()
        joinByForm("WXYZ")
        until { link is LinkState.Failed }
        assertNull(vm.ui.value.room)
        compose.onNodeWithText("No room WXYZ").assertExists()
        compose.onNodeWithText("Join").assertExists()
        // After the failed join, no input frame may reach the relay.
        pass(300)
        assertTrue(relay.frames.isEmpty())
    }

    @Test fun noRoomAfterAJoinIsRetried() {
        launch()
        joinByForm()
        joined()
        relay.removeRoom("ABCD")
        // The rejoin now meets no_room, yet the app keeps retrying up to attempt 2 and still holds
        // the room.
        relay.drop()
        until { (link as? LinkState.Reconnecting)?.attempt == 2 }
        assertEquals("ABCD", vm.ui.value.room)
    }

    @Test fun dropReconnectsAndJoinsAgain() {
        launch()
        joinByForm()
        joined()
        relay.drop()
        until { link is LinkState.Reconnecting }
        compose.onNodeWithText("Reconnecting (try 1)…").assertExists()
        joined()
        // There is one join per socket: the first, and the one after the drop.
        assertEquals(2, relay.joins)
    }

    @Test fun leaveClosesTheSocketAndClearsPedals() {
        launch()
        joinByForm()
        joined()
        vm.setAccel(true)
        compose.onNodeWithText("Leave").performClick()
        compose.onNodeWithText("Join").assertExists()
        until { relay.connections.isEmpty() }
        val sent = relay.frames.size
        pass(300)
        assertEquals(sent, relay.frames.size)
        // The form still holds the address and code, so Join alone rejoins. The first frames show
        // gas released by Leave.
        join()
        joined()
        relay.frames.clear()
        until { relay.frames.isNotEmpty() }
        assertEquals(0, relay.frames.last().getInt("a"))
    }
}
