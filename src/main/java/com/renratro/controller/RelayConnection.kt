package com.renratro.controller

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * One controller session over the relay: a WebSocket joined to a room as
 * `?role=controller`, speaking a small JSON protocol. Outbound JSON is
 * hand-built with a fixed key order and value formatting.
 */
class RelayConnection(
    private val serverUrl: String,
    private val room: String,
    private val onEvent: (RelayEvent) -> Unit,
) {
    companion object {
        // Single process-wide client: OkHttpClient pools connections and owns
        // an executor, so reconnects and re-pairs share it. A 5 s connect
        // timeout bounds doomed attempts, a 4 s ping notices a silently dead
        // connection, and zero read timeout keeps long-lived sockets open.
        private val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(4, TimeUnit.SECONDS)
            .build()
    }

    private var socket: WebSocket? = null
    /**
     * Volatile because listener callbacks run on OkHttp threads while close() runs on the caller's
     * thread.
     */
    @Volatile private var closedByUs = false
    // A fatal error is reported on its own; swallow the Dropped that follows
    // so only one message is shown, not two.
    @Volatile private var fatalSeen = false

    fun open() {
        val request = Request.Builder()
            .url("$serverUrl?role=controller&room=$room")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = try { JSONObject(text) } catch (e: Exception) { return }
                // optString gives "" for a missing key, so untyped or unknown messages are
                // ignored. The pong RTT relies on the relay echoing the ts sent by ping().
                when (msg.optString("t")) {
                    "joined" -> onEvent(
                        RelayEvent.Joined(
                            room = msg.optString("room"),
                            hostPresent = msg.optString("host") == "present",
                        ),
                    )
                    "host" -> onEvent(
                        RelayEvent.HostStatus(present = msg.optString("status") == "present"),
                    )
                    "pong" -> onEvent(
                        RelayEvent.Pong(rttMs = System.currentTimeMillis() - msg.optLong("ts")),
                    )
                    "error" -> {
                        // Set before onEvent so the close or failure that follows reports no
                        // Dropped.
                        fatalSeen = true
                        onEvent(RelayEvent.Fatal(msg.optString("code"), msg.optString("message")))
                    }
                }
            }

            // Answers the relay's close frame so that onClosed follows with its code.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A close we started or one following Fatal produces no Dropped.
                if (!closedByUs && !fatalSeen) onEvent(RelayEvent.Dropped("closed ($code)"))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!closedByUs && !fatalSeen) {
                    onEvent(RelayEvent.Dropped(t.message ?: t.javaClass.simpleName))
                }
            }
        })
    }

    /** Send one frame of control state. `s` is rounded to 3 places. */
    fun sendInput(steer: Float, accel: Boolean, brake: Boolean, boost: Boolean, seq: Int): Boolean {
        // Example: 0.12345 becomes 123.45, rounds to 123, then divides to 0.123.
        val s = Math.round(steer * 1000f) / 1000f
        // Returns false before open(), after close(), or when OkHttp refuses the frame.
        return socket?.send(
            "{\"t\":\"input\",\"s\":$s,\"a\":${if (accel) 1 else 0},\"b\":${if (brake) 1 else 0},\"n\":${if (boost) 1 else 0},\"q\":$seq}",
        ) ?: false
    }

    fun ping() {
        socket?.send("{\"t\":\"ping\",\"ts\":${System.currentTimeMillis()}}")
    }

    fun close() {
        // Set before closing so the resulting onClosed stays silent.
        closedByUs = true
        socket?.close(1000, "bye")
        socket = null
    }
}
