package com.renratro.controller

/**
 * State of the controller link.
 */
sealed interface LinkState {
  /** No link. */
  data object Idle : LinkState

  /** Connect in progress. */
  data object Connecting : LinkState

  /** Link is up. [hostPresent] tells whether the host is present. */
  data class Connected(val hostPresent: Boolean) : LinkState

  /**
   * Reconnecting, on attempt [attempt], for the given [reason].
   */
  data class Reconnecting(val attempt: Int, val reason: String) : LinkState

  /**
   * The link failed; [message] describes why.
   */
  data class Failed(val message: String) : LinkState
}
