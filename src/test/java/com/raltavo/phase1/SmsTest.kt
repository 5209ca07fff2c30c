/*
 * Tests the SMS and MMS screens and the SMS receiver. Outgoing SMS are read from the shadow
 * SmsManager's last multipart send and decoded with SmsProtocol. Incoming ones are built as raw
 * 3GPP delivery PDUs and broadcast as the radio would send them. An SMS chat must be paid through
 * the TRX ID dialog, or covered by an earlier incoming message, before a message leaves without a
 * dialog. MMS media is size-checked, compressed when it is a picture, written to the media store
 * and handed on through a chooser started from a worker thread.
 */
package com.raltavo.phase1

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.provider.MediaStore
import android.provider.Telephony
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSmsManager
import java.io.ByteArrayOutputStream
import kotlin.random.Random

/** Host side: the phone's SMS subscription, which Robolectric's telephony lacks. */
@Implements(SmsManager::class)
class SmsSubscription : ShadowSmsManager() {
    /**
     * A fixed value, so code asking the SmsManager for its subscription id gets one under the
     * test.
     */
    @Implementation fun getSubscriptionId(): Int = 1
}

/** J11 SMS chat, J12 SMS receive, J13 MMS. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmsSubscription::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmsTest {
    private val store by lazy { MessageStore(app) }

    private fun smsScreen(): Activity {
        // Only SMS send and receive are granted here, not the Bluetooth set from startService.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        return launch(SmsActivity::class.java)
    }

    private fun Activity.saveContact(name: String, number: String) {
        // Fills both contact fields and saves.
        edit("Friend ka naam").setText(name); edit("Friend ka number (03xx…)").setText(number); tap("Contact save karo")
    }

    private fun Activity.sms(text: String) { edit("SMS message likhein…").setText(text); tap("SMS bhejo") }

    /**
     * The last multipart send, or null if there was none. Parts are joined back before decoding.
     */
    private fun sent() = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams

    @Test fun firstMessageToANewContactWaitsForTheRs200TrxIdThenGoesOutAsNx1() {
        val screen = smsScreen()
        screen.edit("Friend ka naam").setText("Bilal"); screen.tap("Contact save karo")
        // A name without a number is refused.
        assertEquals("Naam + number dono likho", toast())
        screen.saveContact("Bilal", "03001234567")
        // SMS contacts are keyed by sms: plus the number.
        assertEquals(Contact("sms:03001234567", "Bilal", "03001234567"), store.getContact("sms:03001234567"))

        screen.sms("salaam")
        // The first message to a new chat opens the payment dialog; an empty TRX ID is answered
        // here.
        payDialog("")
        assertEquals("TRX ID likho — bina TRX ID ke payment confirm nahi hogi", toast())
        // After the refusal nothing has been sent.
        assertNull(sent())
        // Send is tapped again to reopen the dialog; the text is still in the field.
        screen.tap("SMS bhejo")
        payDialog("TRX-5")
        assertEquals(listOf(1, 200, "TRX-5"), store.allPayments().single().let { listOf(it.connections, it.amount, it.reference) })
        val params = sent()
        assertEquals("03001234567", params.destinationAddress)
        // decode returns the id and the text, and the stored row must carry that same id.
        val (id, text) = SmsProtocol.decode(params.parts.joinToString(""))!!
        assertEquals("salaam", text)
        // The timestamp is taken from the stored row itself, so only the other fields are really
        // compared.
        assertEquals(ChatMessage(id, "sms:03001234567", "Bilal", "out", "salaam", store.history("sms:03001234567").single().ts, "sent"),
            store.history("sms:03001234567").single())
        // The shown line starts with the sender label and a bracketed part and ends with the SMS
        // marker and the text.
        assertTrue(screen.texts().any { it.startsWith("Aap [") && it.endsWith("(SMS): salaam") })

        screen.sms("doosra")   // the chat is paid now: no dialog
        // Once the chat is paid, the next message is sent without a dialog.
        assertEquals("doosra", SmsProtocol.decode(sent().parts.joinToString(""))!!.second)
    }

    /** The SMS-DELIVER PDUs of one message as the radio hands them over, text in UCS-2, several parts joined by a concatenation header. */
    private fun deliver(from: String, vararg parts: String): Intent {
        // Address digits, padded with F to an even count: 03001234567 becomes 03001234567F.
        val digits = from.filter { it.isDigit() }.let { if (it.length % 2 == 1) it + "F" else it }
        val pdus = parts.mapIndexed { i, body -> ByteArrayOutputStream().apply {
            // A header is added only when there are several parts. It carries the total and the
            // 1-based position, and its other bytes are the same for every part.
            val udh = if (parts.size > 1) byteArrayOf(5, 0, 3, 7, parts.size.toByte(), (i + 1).toByte()) else byteArrayOf()
            // The first octet differs when a header is present. The length octet counts the real
            // digits, 11 for an 11-digit number, not the pad.
            write(byteArrayOf(0, if (udh.isEmpty()) 4 else 0x44, from.count { it.isDigit() }.toByte(), 0x81.toByte()))
            // Each pair is written swapped and read as hex: 03 gives 0x30, and 7F gives 0xF7.
            digits.chunked(2).forEach { write(("" + it[1] + it[0]).toInt(16)) }
            // The user data is the header followed by the text as UTF-16BE; the length octet
            // written next counts both.
            val ud = udh + body.toByteArray(Charsets.UTF_16BE)
            write(byteArrayOf(0, 8, 0x62, 0x21, 0x51, 0x22, 0x71, 0, 0, ud.size.toByte())); write(ud)
        }.toByteArray() }
        // Delivered as the pdus array with the 3gpp format, the extras the receiver reads.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp")
    }

    @Test fun incomingNx1SmsIsStoredNamedNotifiedAndCoversTheChatOthersAreIgnored() {
        store.saveContact(Contact("sms:03001234567", "Bilal", "03001234567"))
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS)
        // Plain text without the protocol framing. The contact's history ends with one row, so
        // this message is ignored.
        app.sendBroadcast(deliver("03001234567", "Hello, not ours"))
        app.sendBroadcast(deliver("03001234567", SmsProtocol.encode("id-1", "kal aana")))
        // The encoded start goes in the first part and a plain continuation in the second. The
        // receiver joins the parts before decoding, giving one message from a number with no saved
        // contact.
        app.sendBroadcast(deliver("03111111111", SmsProtocol.encode("id-2", "lambi baat, "), "do hisson mein"))
        idle()
        assertEquals("lambi baat, do hisson mein", store.history("sms:03111111111").single().body)
        // An incoming SMS is stored with direction in and status delivered, under the saved
        // contact's name.
        assertEquals(ChatMessage("id-1", "sms:03001234567", "Bilal", "in", "kal aana", store.history("sms:03001234567").single().ts, "delivered"),
            store.history("sms:03001234567").single())
        // A message from the contact covers the chat, so the reply below needs no payment.
        assertTrue(store.isCovered("sms:03001234567"))
        // The unsaved sender's notification uses its number as the name.
        assertEquals(setOf("RaltaVo • Bilal", "RaltaVo • 03111111111"), notifications().map { shadowOf(it).contentTitle }.toSet())

        val screen = smsScreen()
        assertTrue(screen.texts().any { it.startsWith("Bilal [") && it.endsWith("(SMS): kal aana") })
        // The reply goes to the number of the chat already shown.
        screen.sms("aa jaunga")   // covered: the reply goes without a dialog
        assertEquals("03001234567", sent().destinationAddress)
        // A typed number sends to that number and is stored under its own chat. That chat is also
        // covered by its earlier incoming message, so no dialog appears; the filter on direction
        // skips the incoming row.
        screen.edit("Friend ka number (03xx…)").setText("03111111111"); screen.sms("theek")   // a typed number: its own chat
        assertEquals(listOf("03111111111", "theek"), listOf(sent().destinationAddress, store.history("sms:03111111111").single { it.direction == "out" }.body))
    }

    /** The chooser handed to the Messages app, once the worker thread gets there. */
    private fun shared(screen: Activity): Intent {
        lateinit var chooser: Intent
        // Each poll takes one started activity off the queue until one titled with the chooser
        // title appears. It is started from a worker thread, hence the wait.
        waitFor { shadowOf(screen).nextStartedActivity?.takeIf { it.getStringExtra(Intent.EXTRA_TITLE) == "MMS se bhejo" }?.also { chooser = it } != null }
        // The send intent travels inside the chooser as EXTRA_INTENT.
        @Suppress("DEPRECATION") return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test fun mmsImageIsCompressedTo300KbVideoOver1MbRefusedAndWhatFitsGoesToMessages() {
        val screen = smsScreen()
        screen.saveContact("Bilal", "03001234567")
        val written = ByteArrayOutputStream()
        // Writes to the media store's first new image row land in written, so the compressed size
        // can be measured.
        shadowOf(screen.contentResolver).registerOutputStream(   // the media store's first new row
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)

        val r = Random(1)
        // Seeded random pixels compress poorly, so even at quality 100 the JPEG is over 300 KB, as
        // the next assert confirms. The seed keeps that size the same on every run.
        val noise = Bitmap.createBitmap(IntArray(1200 * 1200) { r.nextInt() }, 1200, 1200, Bitmap.Config.ARGB_8888)
        val big = ByteArrayOutputStream().also { noise.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
        assertTrue(big.size > 300 * 1024)
        pick(screen, "Image (MMS)", big)
        val send = shared(screen)
        assertEquals(listOf(Intent.ACTION_SEND, "image/jpeg", "03001234567"), listOf(send.action, send.type, send.getStringExtra("address")))
        // The written copy is nonempty and at most 300 * 1024 = 307,200 bytes.
        assertTrue(written.size() in 1..300 * 1024)

        // Random bytes cannot be decoded as a picture, so nothing can shrink them, and the toast
        // reports the original 400 KB.
        pick(screen, "Image (MMS)", Random(1).nextBytes(400 * 1024))   // not a picture: cannot be made smaller
        waitFor { toast()?.startsWith("Image bari hai (original 400 KB)") == true }
        // 1,048,577 bytes, one past 1024 KB. The toast reports it as 1024 KB, its whole-KB count.
        pick(screen, "Video (MMS", ByteArray(1024 * 1024 + 1))
        waitFor { toast()?.startsWith("Video BARI hai: 1024 KB hai, limit 1024 KB") == true }
        // Drains every started activity left. None may be the chooser, so neither refused file was
        // handed on.
        assertTrue(generateSequence { shadowOf(screen).nextStartedActivity }.none { it.getStringExtra(Intent.EXTRA_TITLE) == "MMS se bhejo" })

        screen.tap("Voice record (MMS)")
        assertTrue(toast()!!.startsWith("Voice record ho rahi hai"))
        // Held before recreate, which makes a new activity with its own fields. The release is
        // checked on the recorder the old activity was using.
        val mic = screen.field("recorder") as MediaRecorder
        screen.recreate(); idle()   // turned while still recording: the mic is let go
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).state)
    }

    @Test fun protocolRoundTripsAndNormalisesNumbers() {
        // A | in the text survives the round trip.
        assertEquals("id" to "a|b", SmsProtocol.decode(SmsProtocol.encode("id", "a|b")))
        // A string that starts like the protocol but lacks a complete id part decodes to null.
        assertNull(SmsProtocol.decode("NX1|no-id-end"))
        // Text without the framing decodes to null.
        assertNull(SmsProtocol.decode("hello"))
        // An international form with spaces and a dash normalises to the same value as the local
        // form.
        assertEquals(SmsProtocol.norm("+92 300-1234567"), SmsProtocol.norm("03001234567"))
    }
}
