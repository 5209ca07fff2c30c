/*
 * Drives the main chat screen end to end on Robolectric. Each test starts the service through the
 * shared helpers, launches the activity and taps its views. The far phone is played by a Peer that
 * reads and writes newline-ended JSON on the socket the app dialled or accepted. Outgoing links
 * are captured by the PerDeviceSockets shadow and collected with dialled; incoming ones are made
 * on the app's listening socket. The store is read directly to check what was saved, queued or
 * acked. Background threads do the work, so UI and store checks come after a waitFor, which idles
 * the main looper while it polls.
 */
package com.raltavo.phase1

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** J2 find phones, J3 save a contact, J4 Bluetooth chat, J5 images and voice. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PerDeviceSockets::class])
class BluetoothChatTest {
    private val addr = "AA:BB:CC:DD:EE:01"
    /**
     * Lazy, so the store is built on first use from the current test application rather than when
     * the test object is constructed.
     */
    private val store by lazy { MessageStore(app) }

    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun MainActivity.box(id: Int) = findViewById<View>(id)
    /**
     * Joins the text of every TextView under the message list, one per line, so a check such as
     * contains(" ✓:\nsalaam") can span a header view and the body view below it.
     */
    private fun MainActivity.chat() = box(R.id.messagesBox).texts().joinToString("\n")
    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    /** A saved contact in range but not paired (no auto-connect), tapped: its chat opens and links. */
    private fun openChat(): Pair<MainActivity, Peer> {
        // The contact is saved before the service starts, so the contact list has a row to tap.
        // The phone is left unbonded, so the only dial is the one the tap causes.
        store.saveContact(Contact(addr, "Bilal", "03001234567"))
        phone(addr, "Bilal-Phone", bonded = false)
        startService()
        val main = launch(MainActivity::class.java)
        // button matches by substring, so this finds the contact row whose text contains the name.
        main.box(R.id.contactBox).button("Bilal").performClick()
        assertEquals("Chat: Bilal", main.findViewById<TextView>(R.id.chatPeerText).text.toString())
        // The tap dials. dialled waits for the socket the shadow made for this address and takes
        // it out of the record, so a later dial to the same address can be awaited again.
        val peer = dialled(addr)
        // The app greets first on every new link. Reading that line here keeps it from being taken
        // as the answer to a later send.
        assertEquals("hello", peer.read().getString("type"))
        // The status is updated only after the link thread reports back to the UI, so it is
        // awaited rather than read at once.
        waitFor { main.status() == "Status: Connected: Bilal-Phone" }
        return main to peer
    }

    /**
     * Types into the input, then taps Send. The outgoing line is written off the main thread, so
     * callers collect it with Peer.read, which waits.
     */
    private fun send(main: MainActivity, text: String) { main.type(R.id.messageInput, text); main.box(R.id.btnSend).performClick() }

    @Test fun pairedListsBondedPhonesAndScanListsEachFoundPhoneOnce() {
        // The bonded set given to startService is what Paired lists, each row formatted as name,
        // bullet, address.
        startService(phone(addr, "Bilal"))
        val main = launch(MainActivity::class.java)
        main.box(R.id.btnPaired).performClick()
        assertEquals(listOf("Bilal  •  $addr"), main.box(R.id.deviceBox).texts())

        main.box(R.id.btnScan).performClick()
        assertTrue(adapter.isDiscovering)
        assertEquals("Status: Paas ke RaltaVo phones dhoond raha hai…", main.status())
        val found = phone("AA:BB:CC:DD:EE:02", "Sara", bonded = false)
        // The same device is reported twice and must still give one row.
        repeat(2) { app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)) }
        // Broadcast receivers run on the main looper, so it is idled before the list is read.
        idle()
        assertEquals(listOf("Bilal  •  $addr", "Sara  •  AA:BB:CC:DD:EE:02"), main.box(R.id.deviceBox).texts())

        // With the adapter off, Scan stops with a toast instead of discovering.
        shadowOf(adapter).setEnabled(false)
        main.box(R.id.btnScan).performClick()
        assertEquals("Pehle Bluetooth ON karein", toast())
    }

    @Test fun typedContactIsSavedUnderTheTappedPhoneAndLinks() {
        startService(phone(addr, "Bilal-Phone"))
        val main = launch(MainActivity::class.java)
        main.type(R.id.contactNameInput, "Bilal"); main.type(R.id.contactNumberInput, "03001234567")
        // Tapping a listed phone while both fields hold text saves the contact under that phone's
        // address and then dials it.
        main.box(R.id.deviceBox).button("Bilal-Phone").performClick()

        assertEquals(Contact(addr, "Bilal", "03001234567"), store.getContact(addr))
        // A saved contact's row shows name, number and the tap hint, separated by bullets.
        assertEquals(listOf("Bilal  •  03001234567  •  Tap to chat"), main.box(R.id.contactBox).texts())
        assertEquals("hello", dialled(addr).read().getString("type"))
    }

    @Test fun chatSendsAcksReceivesDisconnectsAndFlushesPendingInOrderOnReconnect() {
        val (main, peer) = openChat()
        send(main, "salaam")
        val out = peer.read()
        assertEquals(listOf("msg", "salaam"), listOf(out.getString("type"), out.getString("text")))
        // Before the ack, the row for the sent text shows one tick.
        assertTrue(main.chat().contains(" ✓:\nsalaam"))
        // The ack carries the id the app put on the msg line, which turns the row to two ticks.
        peer.send("type" to "ack", "id" to out.getString("id"))
        waitFor { main.chat().contains("✓✓:\nsalaam") }

        // An incoming msg is acked back with its own id before anything else the app writes, which
        // the next read confirms.
        peer.send("type" to "msg", "id" to "in-1", "from" to "B", "text" to "kya haal", "ts" to 5L)
        assertEquals("in-1", peer.read().getString("id"))
        waitFor { main.chat().contains("kya haal") }
        // The stored row uses the saved contact name rather than the line's from field, keeps ts 5
        // from the line, and has direction in and status acked.
        assertEquals(ChatMessage("in-1", addr, "Bilal", "in", "kya haal", 5, "acked"), store.history(addr).first())
        // notifications keeps only the messages channel, so exactly one is expected here.
        assertEquals("RaltaVo • Bilal", shadowOf(notifications().single()).contentTitle)

        main.box(R.id.btnDisconnect).performClick()
        // Disconnect closes the app side of the socket.
        assertFalse(peer.socket.isConnected)
        assertTrue(main.status().startsWith("Status: Disconnected"))
        // Idles so the disconnect reaches the UI before the next sends.
        idle()
        send(main, "pehla"); send(main, "doosra")
        // With no link, both texts are kept as pending, in the order they were sent.
        assertEquals(listOf("pending", "pending"), store.pending(addr).map { it.status })

        main.box(R.id.btnReconnect).performClick()
        val again = dialled(addr)
        // optString turns the hello line, which has no text field, into "hello". One list then
        // checks that the greeting came first and that both pending texts followed in the order
        // they were written.
        assertEquals(listOf("hello", "pehla", "doosra"), List(3) { again.read().optString("text", "hello") })
        // The pending queue empties after the flush, which runs off the main thread, so it is
        // awaited.
        waitFor { store.pending().isEmpty() }
    }

    @Test fun anOldLinkThatEndsAfterReconnectLeavesTheNewLinkUp() {
        val (main, old) = openChat()
        // Reaches through the activity's bound service and its chat object to the thread reading
        // the first link. It is captured before Reconnect replaces it.
        val oldReader = main.field("boundService")!!.field("chat")!!.field("connectedThread") as Thread
        main.box(R.id.btnReconnect).performClick()
        val again = dialled(addr)
        assertEquals("hello", again.read().getString("type"))
        // Closing the old peer's feeder gives the old reader end of stream. join waits until that
        // thread has finished, so the send below shows the old link's ending left the new link
        // working.
        old.hangUp(); oldReader.join(5000); idle()
        send(main, "abhi")
        assertEquals("abhi", again.read().getString("text"))
    }

    @Test fun aPhoneDiallingInWhileWeDialKeepsItsLinkAndTheDialEndsQuietly() {
        store.saveContact(Contact(addr, "Bilal", "03001234567"))
        phone(addr, "Bilal-Phone", bonded = false)
        // slow is set after startService because startService clears it. With the address marked,
        // the socket made for the tap blocks in connect, so the dial stays in progress.
        val svc = startService().also { PerDeviceSockets.slow += addr }
        val main = launch(MainActivity::class.java)
        main.box(R.id.contactBox).button("Bilal").performClick()
        // Captured now so the test can wait for the blocked dial to end after the inbound link
        // wins.
        val dialling = svc.field("chat")!!.field("connectThread") as Thread
        // A second phone connects to the listening socket while the dial is still blocked, and the
        // app greets it first.
        val sara = Peer(shadowOf(serverSocket(svc)).deviceConnected(phone("AA:BB:CC:DD:EE:02", "Sara", bonded = false)))
        assertEquals("hello", sara.read().getString("type"))
        dialling.join(5000); idle()
        assertEquals(listOf("Status: Connected: Sara", "Connected (auto): Sara"), listOf(main.status(), toast()))
        // A toast count of one means the abandoned dial showed no toast of its own beside the
        // auto-connect toast.
        assertEquals(1, ShadowToast.shownToastCount())
        sara.send("type" to "msg", "id" to "s-1", "from" to "S", "text" to "hi")
        // The inbound link still carries traffic: its message is acked.
        assertEquals("s-1", sara.read().getString("id"))
    }

    @Test fun lineProtocolKeepsMultilineTextInOneLineSkipsUnknownTypesAndDropsOnBadJson() {
        val (main, peer) = openChat()
        send(main, "pehli line\ndoosri")
        // Peer.read splits on newline, so getting the text back whole shows the line break
        // travelled escaped inside the JSON.
        assertEquals("pehli line\ndoosri", peer.read().getString("text"))
        // An unknown type is sent first. The ack for x below shows reading went on past it.
        peer.send("type" to "typing")
        peer.send("type" to "msg", "id" to "x", "from" to "B", "text" to "a\nb")
        assertEquals("x", peer.read().getString("id"))
        waitFor { store.history(addr).any { it.body == "a\nb" } }

        // Raw bytes bypass Peer.send to put a line that is not JSON on the stream. The app drops
        // the link, and its status returns to listening.
        shadowOf(peer.socket).inputStreamFeeder.write("not json\n".toByteArray())
        waitFor { main.status().startsWith("Status: Listening") }
    }

    @Test fun emptyTextIsIgnoredAndNoChosenChatToasts() {
        startService()
        val main = launch(MainActivity::class.java)
        send(main, "koi")
        // With no chat chosen, a send only toasts.
        assertEquals("Pehle koi contact tap karo", toast())
        send(main, "   ")
        // Whitespace-only text is ignored, and nothing from either send reaches the pending queue.
        assertTrue(store.pending().isEmpty())
    }

    @Test fun imageUpTo3MbIsSavedAndSentLargerIsRefused() {
        val (main, peer) = openChat()
        // 3000 bytes of a repeating byte pattern, so a transfer that lost or reordered bytes would
        // fail contentEquals.
        val image = ByteArray(3000) { it.toByte() }
        pick(main, "Image", image)
        val line = peer.read()
        assertEquals(listOf("file", "image", "image.jpg"), listOf("type", "kind", "filename").map { line.getString(it) })
        assertTrue(Base64.decode(line.getString("data"), Base64.DEFAULT).contentEquals(image))
        // The sender's own copy is named sent/<message id>_<filename>.
        val saved = File(app.filesDir, "sent/${line.getString("id")}_image.jpg")
        assertTrue(saved.readBytes().contentEquals(image))
        // The status is updated after the write rather than at once, so it is awaited.
        waitFor { store.history(addr).single().status == "sent" }

        // One byte over 3 * 1024 * 1024 = 3,145,728 bytes. It is refused with a toast and not
        // added, so the history keeps only its one earlier row.
        pick(main, "Image", ByteArray(3 * 1024 * 1024 + 1))
        waitFor { toast() == "Image 3MB se bari hai" }
        assertEquals(1, store.history(addr).size)
    }

    @Test fun incomingFileIsSavedUnderASafeNameNotifiedAndShown() {
        val (main, peer) = openChat()
        val data = byteArrayOf(1, 2, 3)
        // The id holds a slash, and the filename climbs a directory and has a space.
        peer.send("type" to "file", "id" to "f/1", "from" to "B", "kind" to "image",
            "filename" to "../a b.jpg", "data" to Base64.encodeToString(data, Base64.NO_WRAP), "ts" to 7L)
        // The ack names the original id unchanged.
        assertEquals(listOf("ack", "f/1"), peer.read().let { listOf(it.getString("type"), it.getString("id")) })
        // In the shown name, each slash and space becomes an underscore, so ../a b.jpg becomes
        // .._a_b.jpg. With no separator left, the file lands directly in received.
        waitFor { main.chat().contains("Image — .._a_b.jpg") }
        // The stored file is received/<id>_<name>, with the same replacement applied to the id:
        // f/1 becomes f_1.
        assertTrue(File(app.filesDir, "received/f_1_.._a_b.jpg").readBytes().contentEquals(data))
        assertEquals("Image aayi hai", shadowOf(notifications().single()).contentText)
    }

    @Test fun voiceIsRecordedFromTheMicSentAsAFileAndPlays() {
        val (main, peer) = openChat()
        main.box(R.id.btnVoice).performClick()
        assertEquals("Voice record ho rahi hai — dobara dabao to bhej dunga", toast())
        // While recording, the voice button's label changes to the stop label.
        assertEquals("Stop + Send", main.findViewById<TextView>(R.id.btnVoice).text.toString())

        // the host's mic writes no file: hand the clip on as the stop branch does
        main.sendFileMessage(addr, "voice", "voice.3gp", byteArrayOf(9, 9))
        // The id in this line names the saved copy checked below.
        val line = peer.read()
        assertEquals("voice", line.getString("kind"))
        idle()
        val path = File(app.filesDir, "sent/${line.getString("id")}_voice.3gp").absolutePath
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it. This registers the saved clip with a 1000 ms duration and no preparation delay, so
        // playing it can reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The play button on the voice row starts the activity's player field.
        main.box(R.id.messagesBox).button("Voice suno").performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.field("player") as MediaPlayer).state)

        // Held before recreate, which builds a new activity with its own fields. The release is
        // checked on the recorder the old activity was using.
        val mic = main.field("recorder") as MediaRecorder
        main.recreate(); idle()   // turned while still recording: the mic is let go
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).state)
    }
}
