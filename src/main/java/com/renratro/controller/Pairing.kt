package com.renratro.controller

import java.net.URI
import java.net.URLDecoder

/**
 * Pure string parsing for pairing targets: room codes, server URLs, and
 * QR/deep-link URIs. No Android dependencies and no network, so it stays
 * JVM-testable.
 */
object Pairing {
    const val DEFAULT_PORT = 8787
    const val CODE_LENGTH = 4
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no O/0, I/1

    /** A fully resolved connection target: the relay URL plus the room to join. */
    data class Target(val serverUrl: String, val room: String)

    /** Keep only relay-code characters, uppercased, max 4. Safe per keystroke. */
    fun cleanCode(input: String): String =
        input.uppercase().filter { it in ALPHABET }.take(CODE_LENGTH)

    /** True for a complete, well-formed 4-character code. */
    fun isValidCode(code: String): Boolean =
        code.length == CODE_LENGTH && code.all { it in ALPHABET }

    /**
     * Normalise a server-address entry to a ws(s)://…/ws URL. Accepts
     * ws(s)://host[:port][/path], http(s) (converted), or a bare host[:port].
     * Bare hosts are treated as http and so default to plain ws:// on port
     * 8787. A URL with an explicit https/wss scheme becomes wss:// with no
     * port added.
     */
    fun normalizeServer(input: String): String? {
        val raw = input.trim()
        if (raw.isEmpty()) return null
        val withScheme = if (raw.contains("://")) raw else "http://$raw"

        val uri = try { URI(withScheme) } catch (e: Exception) { return null }
        val host = uri.host ?: return null
        val secure = when (uri.scheme?.lowercase()) {
            "ws", "http" -> false
            "wss", "https" -> true
            else -> return null
        }
        val scheme = if (secure) "wss" else "ws"
        // No explicit port: a secure URL stays port-less (no ":443"), a plain
        // one gets the default port.
        val port = when {
            // An explicit port is always kept, even 443 on a secure URL.
            uri.port != -1 -> ":${uri.port}"
            secure -> ""
            else -> ":$DEFAULT_PORT"
        }
        // A host containing ':' is wrapped in brackets unless it already has them, so the appended
        // port stays unambiguous.
        val h = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        return "$scheme://$h$port/ws"
    }

    /** Render a ws(s)://…/ws URL as a friendly host:port/path string. */
    fun displayServer(wsUrl: String): String =
        wsUrl.removePrefix("ws://").removePrefix("wss://").removeSuffix("/ws")
            .let { if (wsUrl.startsWith("wss://")) "https://$it" else it }

    /**
     * Parse free text (a bare code, a room URL, or a `renratro://` link) into
     * a [Target], or null if it cannot be understood. A bare code can be
     * combined with [fallbackServer] to form a full target.
     */
    fun parse(text: String, fallbackServer: String? = null): Target? {
        val raw = text.trim()
        // Checked before URI parsing: "ab23" is accepted as "AB23". A bare code with no fallback
        // server yields null.
        if (isValidCode(raw.uppercase())) {
            if (fallbackServer == null) return null
            val s = normalizeServer(fallbackServer) ?: return null
            return Target(s, raw.uppercase())
        }

        val uri = try { URI(raw) } catch (e: Exception) { return null }
        val q = parseQuery(uri.rawQuery)
        // No room parameter means null. cleanCode drops stray characters and truncates, so "ab-cd"
        // gives "ABCD"; validity is checked again below.
        val room = cleanCode(q["room"] ?: return null)

        // Server base, as a URL, or null when it can't be derived.
        val server: String? = when (uri.scheme?.lowercase()) {
            "renratro" -> q["server"]?.let { normalizeServer(it) }
            "http", "https" -> {
                val port = if (uri.port != -1) ":${uri.port}" else ""
                normalizeServer("${uri.scheme}://${uri.host}$port")
            }
            else -> null
        }

        if (server == null || !isValidCode(room)) return null
        return Target(server, room)
    }

    private fun parseQuery(q: String?): Map<String, String> {
        if (q.isNullOrEmpty()) return emptyMap()
        return q.split('&').mapNotNull { pair ->
            val eq = pair.indexOf('=')
            // Pairs with no '=' or an empty key are skipped. URLDecoder turns '+' into a space,
            // and toMap keeps the last value of a repeated key.
            if (eq <= 0) null else {
                URLDecoder.decode(pair.substring(0, eq), "UTF-8") to URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            }
        }.toMap()
    }
}
