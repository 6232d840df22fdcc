/*
 * Immutable snapshot of the controller screen's inputs, session room, link status and telemetry.
 */
package com.renratro.controller

data class UiState(
    val serverInput: String = "",
    val codeInput: String = "",
    val room: String? = null,
    val link: LinkState = LinkState.Idle,
    val rttMs: Long? = null,
    val sentHz: Int = 0,
    val formError: String? = null,
) {
    /**
     * True exactly while room is non-null.
     */
    val inSession: Boolean get() = room != null
}
