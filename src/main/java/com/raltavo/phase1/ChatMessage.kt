/*
 * Immutable record of one chat message exchanged with a peer.
 */
package com.raltavo.phase1

data class ChatMessage(
    val id: String, val peerAddress: String, val peerName: String,
    val direction: String, val body: String, val ts: Long, val status: String
)
