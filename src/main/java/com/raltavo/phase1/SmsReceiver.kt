/*
 * Turns incoming SMS broadcasts into stored chat messages. Parts are grouped by sender and joined,
 * and only bodies that decode as the prefixed format are kept. Each is saved under an
 * "sms:"-prefixed peer id, named from a matching contact when one exists, and a notification
 * follows only when the store accepts the row.
 */
package com.raltavo.phase1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** Incoming RaltaVo SMS -> chat database + notification. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val store = MessageStore(ctx)
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        // The parts of a long SMS arrive together in one intent: each sender's parts are one body.
        for (parts in msgs.groupBy { it.displayOriginatingAddress }.values) {
            val m = parts.first()
            val body = parts.joinToString("") { it.displayMessageBody ?: "" }
            val (id, text) = SmsProtocol.decode(body) ?: continue   // not ours -> ignore
            val sender = m.displayOriginatingAddress ?: continue
            val peer = "sms:$sender"
            // try to name the chat from our contacts
            val c = store.allContacts().firstOrNull {
                // Numbers are compared by their last ten digits, so different formats of the same
                // phone match. Contacts with an empty number are skipped.
                it.number.isNotEmpty() && SmsProtocol.norm(it.number) == SmsProtocol.norm(sender)
            }
            val name = c?.name ?: sender
            store.markPaid(peer, "other")
            val added = store.insert(ChatMessage(id, peer, name, "in", text,
                System.currentTimeMillis(), "delivered"))
            // No notification is shown when insert reports the message was not added.
            if (added) NotificationHelper.showMessage(ctx, name, text)
        }
    }
}
