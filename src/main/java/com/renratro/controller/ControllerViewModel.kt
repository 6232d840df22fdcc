package com.renratro.controller

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.coroutineContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the controller: owns the relay connection, the ~30 Hz input send loop, tilt tuning
 * (center/sensitivity persisted), and exposes UI state.
 */
class ControllerViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = app.getSharedPreferences("renratro", Context.MODE_PRIVATE)

    private val _ui = MutableStateFlow(UiState(serverInput = prefs.getString(KEY_SERVER, "") ?: ""))
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private val _steer = MutableStateFlow(0f)
    val steer: StateFlow<Float> = _steer.asStateFlow()

    @Volatile private var accel = false
    @Volatile private var brake = false
    @Volatile private var boost = false

    fun setAccel(on: Boolean) { accel = on }
    fun setBrake(on: Boolean) { brake = on }
    fun setBoost(on: Boolean) { boost = on }

    // Tuning (persisted).
    var centerDeg by prefFloat(KEY_CENTER, 0f)
    var maxDeg by prefFloat(KEY_MAX, 35f)

    /** Current raw roll, updated by the sensor listener. */
    @Volatile var roll: Float = 0f

    private var serverUrl: String? = null
    private var connection: RelayConnection? = null
    private var sessionJob: Job? = null // the send loop, alive while a room is joined
    private var attempt = 0             // drives reconnect backoff; reset on every successful join
    private var joinedOnce = false      // distinguishes "wrong code" from "relay hasn't seen the room yet"

    fun onServerChange(v: String) { _ui.update { it.copy(serverInput = v, formError = null) } }
    fun onCodeChange(v: String) { _ui.update { it.copy(codeInput = Pairing.cleanCode(v), formError = null) } }

    /** Join from the manual form (address + 4-char code). */
    fun joinFromForm() {
        val s = _ui.value
        val server = Pairing.normalizeServer(s.serverInput)
        if (server == null) {
            _ui.update { it.copy(formError = "Enter the relay address shown on the game screen, e.g. 192.168.1.20:8787") }
            return
        }
        if (!Pairing.isValidCode(s.codeInput)) {
            _ui.update { it.copy(formError = "Room codes are 4 characters") }
            return
        }
        join(Pairing.Target(server, s.codeInput))
    }

    /**
     * Join from a scanned/typed QR payload; the server typed in the form is passed as the
     * fallback address.
     */
    fun joinFromText(text: String): Boolean {
        val target = Pairing.parse(text, _ui.value.serverInput)
        if (target == null) {
            _ui.update { it.copy(formError = "That QR code is not a RenraTro pairing code") }
            return false
        }
        // The form is overwritten with the parsed target so it shows what was actually joined.
        _ui.update { it.copy(serverInput = Pairing.displayServer(target.serverUrl), codeInput = target.room) }
        join(target)
        return true
    }

    private fun join(target: Pairing.Target) {
        // Stops any previous send loop and socket before starting a new one.
        leave()
        // Save the server (sans scheme) so the form shows it on the next launch.
        prefs.edit().putString(KEY_SERVER, Pairing.displayServer(target.serverUrl)).apply()
        serverUrl = target.serverUrl
        attempt = 0
        joinedOnce = false
        _ui.update { it.copy(room = target.room, link = LinkState.Connecting, rttMs = null, formError = null) }
        openSocket(target.room)
        sessionJob = viewModelScope.launch { sendLoop() }
    }

    fun leave() {
        sessionJob?.cancel()
        sessionJob = null
        connection?.close()
        connection = null
        // Clears held inputs so the next session does not start with a button still pressed.
        accel = false; brake = false; boost = false
        // sentHz is reset here because the cancelled loop will no longer update it.
        _ui.update { it.copy(room = null, link = LinkState.Idle, rttMs = null, sentHz = 0) }
    }

    /** Set the current roll as the new steering center. */
    fun recenter() { centerDeg = roll }

    /** Called from the sensor listener. */
    fun onRoll(deg: Float) {
        roll = deg
        // Uses the current center and range on every sample, so recenter() takes effect on the
        // next reading.
        _steer.value = Steering.toSteer(deg, centerDeg, maxDeg)
    }

    private fun openSocket(room: String) {
        val url = serverUrl ?: return
        connection?.close()
        val conn = RelayConnection(url, room) { event ->
            viewModelScope.launch { handle(event, room) }
        }
        connection = conn
        conn.open()
    }

    private fun handle(event: RelayEvent, room: String) {
        // Events arrive through viewModelScope, so this runs on the main dispatcher. The room
        // check drops events from a connection whose session has ended.
        if (_ui.value.room != room) return // stale callback after leave()/rejoin
        when (event) {
            is RelayEvent.Joined -> {
                attempt = 0
                joinedOnce = true
                _ui.update { it.copy(link = LinkState.Connected(event.hostPresent)) }
            }
            is RelayEvent.HostStatus -> _ui.update { it.copy(link = LinkState.Connected(event.present)) }
            is RelayEvent.Pong -> _ui.update { it.copy(rttMs = event.rttMs) }
            is RelayEvent.Fatal -> {
                // no_room before we ever joined successfully means the code is wrong — show it.
                // no_room afterwards means the relay hasn't created our room yet: retry a few times.
                if (event.code == "no_room" && joinedOnce && attempt < 10) {
                    // Treated as a drop, so attempt increments. After ten tries without a
                    // successful Joined, the Fatal is shown.
                    handle(RelayEvent.Dropped("room not on this relay instance yet"), room)
                    return
                }
                sessionJob?.cancel()
                connection?.close()
                connection = null
                // Clearing room makes handle ignore any later events from this session. sentHz is
                // reset as in leave(), since the cancelled loop will no longer update it.
                _ui.update { it.copy(room = null, link = LinkState.Failed(event.message.ifBlank { event.code }), sentHz = 0) }
            }
            is RelayEvent.Dropped -> {
                attempt++
                _ui.update { it.copy(link = LinkState.Reconnecting(attempt, event.reason), rttMs = null) }
                // Backoff doubles from 500 ms and is capped at 5 s: attempts 1 to 4 wait 500,
                // 1000, 2000 and 4000 ms, and attempt 5 onward would wait 8000 ms but gets 5000.
                // The shift is capped at 4, so it cannot overflow however high attempt climbs.
                val delayMs = minOf(5000L, 500L * (1L shl minOf(attempt - 1, 4)))
                viewModelScope.launch {
                    delay(delayMs)
                    // Reopen only if nothing changed during the wait. A leave(), a rejoin to
                    // another room, or a Fatal all invalidate this retry.
                    if (_ui.value.room == room && _ui.value.link is LinkState.Reconnecting) {
                        openSocket(room)
                    }
                }
            }
        }
    }

    private suspend fun sendLoop() {
        var seq = 0
        var sentThisSecond = 0
        var windowStart = System.currentTimeMillis()
        var lastPing = 0L

        // Absolute-deadline schedule (not sleep-after-work): each tick targets a fixed wall-clock
        // instant, so per-frame jitter from slow writes is absorbed by the next tick's shorter hold
        // instead of accumulating as slope. See SEND_INTERVAL_MS in the companion.
        var next = System.currentTimeMillis()
        while (coroutineContext.isActive) {
            val now = System.currentTimeMillis()
            val conn = connection
            // While Connecting or Reconnecting, the loop keeps ticking but sends nothing, and hz
            // falls to 0.
            val connected = _ui.value.link is LinkState.Connected

            if (conn != null && connected) {
                // seq advances on every attempt, whether or not the send succeeded.
                val ok = conn.sendInput(_steer.value, accel, brake, boost, seq++)
                // hz counts only sends that reported success, so it is about 30 when healthy.
                if (ok) sentThisSecond++
                if (now - lastPing > 2000) { conn.ping(); lastPing = now }
            }

            if (now - windowStart >= 1000) {
                _ui.update { it.copy(sentHz = sentThisSecond) }
                sentThisSecond = 0
                windowStart = now
            }

            // Targets fixed instants 33, 66, 99 ms after the start. If the work in a tick took 10
            // ms, the hold is 23 ms.
            next += SEND_INTERVAL_MS
            val hold = next - System.currentTimeMillis()
            if (hold > 0) {
                delay(hold)
            } else {
                // Behind schedule: snap to now rather than bursting to catch up the backlog.
                next = System.currentTimeMillis()
                // Still suspends when behind schedule, so the loop yields and stays cancellable.
                delay(1)
            }
        }
    }

    override fun onCleared() {
        connection?.close()
    }

    /** Persisted float property backed by SharedPreferences. */
    private fun prefFloat(key: String, default: Float): ReadWriteProperty<Any?, Float> =
        object : ReadWriteProperty<Any?, Float> {
            // Read once when the property is created; later reads never touch prefs.
            private var cached = prefs.getFloat(key, default)
            override fun getValue(thisRef: Any?, property: KProperty<*>): Float = cached
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
                cached = value
                // apply() persists asynchronously and does not block the caller.
                prefs.edit().putFloat(key, value).apply()
            }
        }

    companion object {
        private const val KEY_SERVER = "server"
        private const val KEY_CENTER = "center"
        private const val KEY_MAX = "maxDeg"
        /** ~30 Hz input sends. */
        const val SEND_INTERVAL_MS = 33L
    }
}
