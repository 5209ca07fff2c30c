/*
 * Builds and parses the "NX1|id|text" SMS body and reduces phone numbers to comparable digit
 * strings. Decoding reverses encoding only when the id contains no '|'.
 */
package com.raltavo.phase1

/**
 * Tiny wire format that makes SMS look like RaltaVo messages.
 * "NX1|<id>|<text>" — text is sent as is; the id ends at the first '|'.
 */
object SmsProtocol {
    const val PREFIX = "NX1|"

    fun encode(id: String, text: String): String =
        PREFIX + id + "|" + text

    /** returns (id, text) or null if this SMS is not a RaltaVo message */
    fun decode(body: String): Pair<String, String>? {
        if (!body.startsWith(PREFIX)) return null
        val rest = body.removePrefix(PREFIX)
        // Only the first '|' after the prefix splits id from text, so the text may hold more bars:
        // "NX1|a|b|c" gives ("a", "b|c").
        val idx = rest.indexOf('|')
        if (idx < 0) return null
        val id = rest.substring(0, idx)
        val text = rest.substring(idx + 1)
        return id to text
    }

    /** normalise phone: last 10 digits */
    fun norm(number: String?): String {
        val d = (number ?: "").filter { it.isDigit() }
        // Non-digits are dropped and only the last ten digits are kept: "+1 (555) 123-4567" gives
        // "5551234567". Shorter numbers pass through unchanged, and null gives "".
        return if (d.length > 10) d.takeLast(10) else d
    }
}
