/*
 * Tests relaying between phones by their app IDs, and the account screen. Phones dial in through
 * the service's listening socket and swap hello lines. A msg whose dest is another ID goes into
 * the store's relay queue and is handed on when a phone with that ID says hello. One addressed to
 * this phone's own ID is delivered and acked locally. The phone's own ID is read back from shared
 * preferences once the service has made it.
 */
package com.raltavo.phase1

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J6 mesh relay, J7 account. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PerDeviceSockets::class])
class MeshAccountTest {
    private val store by lazy { MessageStore(app) }
    /**
     * The !! fails if no ID has been stored yet, so each use comes after a service start.
     */
    private val myId get() = app.getSharedPreferences("raltavo", 0).getString("my_raltavo_id", null)!!

    /** A phone dials in to the app's server and the two say hello. */
    private fun dialIn(svc: RaltaVoService, address: String, id: String): Peer {
        val peer = Peer(shadowOf(serverSocket(svc)).deviceConnected(phone(address, address, bonded = false)))
        // The app's hello carries its own ID. The peer's hello back ties the given ID to this
        // address.
        assertEquals(myId, peer.read().getString("raltavo_id"))
        peer.send("type" to "hello", "raltavo_id" to id, "name" to "P")
        return peer
    }

    /**
     * ts decides the order in which queued relays are handed on, as the first test shows.
     */
    private fun msg(id: String, dest: String, ts: Long) =
        arrayOf("type" to "msg", "id" to id, "from" to "Asad", "text" to "t-$id", "ts" to ts, "dest" to dest)

    @Test fun messagesForAnotherIdAreQueuedAndDeliveredInOrderWhenThatIdSaysHello() {
        store.saveContact(Contact("AA:00:00:00:00:0A", "Asad", "0300"))
        val svc = startService()
        val a = dialIn(svc, "AA:00:00:00:00:0A", "NX-AAAAAA")
        // r2 with ts 2 goes in before r1 with ts 1.
        a.send(*msg("r2", "NX-CCCCCC", 2)); a.send(*msg("r1", "NX-CCCCCC", 1))
        a.send(*msg("own", myId, 3))
        assertEquals("own", a.read().getString("id"))   // the first ack is for its own message
        // Both foreign-destination messages wait in the relay queue.
        waitFor { store.relayCount() == 2 }
        // The ID from the hello is linked to the contact saved at that address.
        assertEquals(Contact("AA:00:00:00:00:0A", "Asad", "0300"), store.contactByRaltavoId("NX-AAAAAA"))
        // Only the message addressed to this phone reaches the sender's history.
        assertEquals("t-own", store.history("AA:00:00:00:00:0A").single().body)

        a.hangUp()
        // After the first phone leaves, a phone with the destination ID dials in.
        val c = dialIn(svc, "CC:00:00:00:00:0C", "NX-CCCCCC")
        // It receives r1 then r2: the order follows ts, not arrival.
        assertEquals(listOf("r1", "r2"), List(2) { c.read().getString("id") })
        waitFor { store.relayCount() == 0 }
    }

    @Test fun relayQueueDropsSpentTtlAndKeepsOtherDestinations() {
        // The last constructor argument is 0 for the entry expected to be dropped and 5 for the
        // others; the third entry is for another destination.
        store.queueRelay(MessageStore.RelayMsg("dead", "NX-CCCCCC", "A", "x", "text", 1, 0))
        store.queueRelay(MessageStore.RelayMsg("live", "NX-CCCCCC", "A", "y", "text", 2, 5))
        store.queueRelay(MessageStore.RelayMsg("other", "NX-DDDDDD", "A", "z", "text", 3, 5))
        val svc = startService()
        val c = dialIn(svc, "CC:00:00:00:00:0C", "NX-CCCCCC")
        // Only the live entry for this ID is sent.
        assertEquals("live", c.read().getString("id"))
        waitFor { store.relayCount() == 1 }
        // The entry for the other destination stays queued for it.
        assertEquals("other", store.relayFor("NX-DDDDDD").single().id)

    }

    @Test fun accountIsSavedShownAgainAndItsNameGoesOutInHello() {
        val noId = launch(AccountActivity::class.java)
        // Before any service start no ID exists, and the screen shows a placeholder.
        assertTrue(noId.window.decorView.texts().any { it.startsWith("RaltaVo ID: (app kholne par banega") })

        startService()
        val account = launch(AccountActivity::class.java)
        // Once the service has run, the screen shows the stored ID.
        assertTrue(account.window.decorView.texts().contains("RaltaVo ID: $myId"))
        val fields = listOf("Asad Ali", "03001112222", "asad@example.com", "asad")
        val inputs = listOf("Name", "Phone number", "Email", "Username")
        inputs.zip(fields).forEach { (hint, v) -> account.edit(hint).setText(v) }
        account.window.decorView.button("Save Account").performClick()
        // Saving closes the screen.
        assertTrue(account.isFinishing)

        val again = launch(AccountActivity::class.java)
        // Reopening fills each field with what was saved.
        assertEquals(fields, inputs.map { again.edit(it).text.toString() })
        // A fresh service instance, set up without startService, so nothing is cleared or granted
        // again. Its hello must carry the saved name.
        val restarted = Robolectric.setupService(RaltaVoService::class.java)
        val peer = Peer(shadowOf(serverSocket(restarted)).deviceConnected(phone("AA:00:00:00:00:0A", "A")))
        assertEquals("Asad Ali", peer.read().getString("name"))
    }

}
