// Stand-in for the game's WebSocket relay, which is the game's own server and is not rebuilt here.
// It speaks RelayConnection's protocol on this machine's loopback (Java-WebSocket's server): rooms
// with a host present or absent, "joined" or a no_room error on connect, a pong for each ping, host
// come/go notices, dropped sockets, and a record of the input frames it receives.
package stubs

import com.renratro.controller.Pairing
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

open class RelayStub(port: Int = 0) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val hosts = ConcurrentHashMap<String, Boolean>() // room -> host present
    private val started = CountDownLatch(1)

    /** Every input frame received, in order. */
    val frames = LinkedBlockingQueue<JSONObject>()

    /** How many controller sockets have joined a room. */
    @Volatile var joins = 0

    /** Starts listening and returns the address as typed in the app. */
    fun open(): String {
        isReuseAddr = true
        start()
        started.await()
        return "127.0.0.1:$port"
    }

    fun setHost(room: String, present: Boolean) {
        hosts[room] = present
        for (ws in connections) if (ws.getAttachment<String>() == room) ws.send("""{"t":"host","status":"${status(present)}"}""")
    }

    fun removeRoom(room: String) = hosts.remove(room)

    /** Cuts every controller socket without a close handshake. */
    fun drop() = connections.forEach { it.closeConnection(1006, "dropped") }

    private fun status(present: Boolean) = if (present) "present" else "absent"

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val room = URI(handshake.resourceDescriptor).query.split('&')
            .firstOrNull { it.startsWith("room=") }?.removePrefix("room=").orEmpty()
        val present = hosts[room]
        if (present == null) {
            conn.send("""{"t":"error","code":"no_room","message":"No room $room"}""")
            conn.close(1008, "no_room")
            return
        }
        conn.setAttachment(room)
        joins++
        conn.send("""{"t":"joined","room":"$room","host":"${status(present)}"}""")
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = JSONObject(message)
        when (msg.optString("t")) {
            "ping" -> conn.send("""{"t":"pong","ts":${msg.getLong("ts")}}""")
            "input" -> frames.add(msg)
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
}

/** By hand: PORT ROOM... — holds each room with its host present and prints the frames it gets. */
fun main(args: Array<String>) {
    val relay = RelayStub(args.firstOrNull()?.toInt() ?: Pairing.DEFAULT_PORT)
    args.drop(1).forEach { relay.setHost(it, true) }
    println("relay stand-in on ${relay.open()}")
    while (true) println(relay.frames.take())
}
