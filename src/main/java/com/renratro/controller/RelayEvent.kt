package com.renratro.controller

/**
 * Relay events as raw protocol facts, WebSocket-free. Connection loss and
 * unreachable servers are both reported as [Dropped].
 */
sealed interface RelayEvent {
    data class Joined(val room: String, val hostPresent: Boolean) : RelayEvent
    data class HostStatus(val present: Boolean) : RelayEvent
    data class Pong(val rttMs: Long) : RelayEvent
    /**
     * Built from the relay's error frame; missing fields arrive as empty strings.
     */
    data class Fatal(val code: String, val message: String) : RelayEvent
    /**
     * Holds the close code text, or the exception message or class name.
     */
    data class Dropped(val reason: String) : RelayEvent
}
