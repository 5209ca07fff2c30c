/*
 * Covers group chats across the group screen, the store and the service. Creating a group goes
 * through the same payment dialog as other paid chats, and members come from saved contacts. A
 * group send dials each member separately. An incoming line that carries group fields creates the
 * group on the receiving phone. Members are left unbonded, so the only dials are the ones the send
 * makes, and each member's socket is read in turn through dialled.
 */
package com.raltavo.phase1

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J8: groups. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PerDeviceSockets::class])
class GroupActivityTest {
    private val store by lazy { MessageStore(app) }
    private val members = listOf("AA:00:00:00:00:01" to "Bilal", "AA:00:00:00:00:02" to "Sara")


    @Test fun paidGroupWithMembersGetsTheMessageOnEachMembersPhone() {
        // Each member is a saved contact and an in-range unbonded phone, so the group send has to
        // dial them.
        members.forEach { (a, n) -> store.saveContact(Contact(a, n, "0300")); phone(a, n, bonded = false) }
        startService()
        val groups = launch(GroupActivity::class.java)
        groups.edit("Group ka naam").setText("Dost")
        groups.tap("Create Group")
        payDialog("")
        // An empty TRX ID is refused with a toast, and no group is made.
        assertEquals("TRX ID likho — bina TRX ID ke payment confirm nahi hogi", toast())
        assertTrue(store.allGroups().isEmpty())
        groups.tap("Create Group")
        payDialog("TRX-77")
        val g = store.allGroups().single()
        assertEquals("Dost", g.name)
        // The paid key for a group is group: followed by its generated id.
        assertTrue(store.isPaid("group:${g.id}"))
        // One connection at 200, left pending until an admin approves it.
        assertEquals(listOf(1, 200, "TRX-77", "pending"), store.allPayments().single().let { listOf(it.connections, it.amount, it.reference, it.status) })

        groups.tap("Add member: Bilal"); groups.tap("Add member: Sara")
        groups.tap("Open: Dost")
        groups.edit("Group message likho").setText("kal milte hain")
        groups.tap("Send to Group")
        // The sender's own line is shown in the group chat at once.
        assertTrue(groups.texts().contains("Aap: kal milte hain"))
        for ((address, _) in members) {
            // Each member gets its own link. Every link starts with the app's hello, and then the
            // message, which carries the text plus the group id and name for the receiver to file
            // it.
            val peer = dialled(address)
            assertEquals("hello", peer.read().getString("type"))
            val m = peer.read()
            assertEquals(listOf("kal milte hain", g.id, "Dost"), listOf("text", "group", "group_name").map { m.getString(it) })
        }
    }

    @Test fun aGroupMessageFromAPhoneMakesTheGroupAndShowsThere() {
        val svc = startService()
        // This phone is bonded and dials in rather than being dialled; the first read discards the
        // app's hello.
        val peer = Peer(shadowOf(serverSocket(svc)).deviceConnected(phone("AA:00:00:00:00:01", "Bilal")))
        peer.read()
        peer.send("type" to "msg", "id" to "g1", "from" to "Bilal", "text" to "sab theek?", "ts" to 1L,
            "group" to "grp-9", "group_name" to "Family")
        // The group does not exist locally before this line. Its id and name are taken from the
        // message.
        waitFor { store.groupById("grp-9") != null }
        // Group history is kept under group: plus the group id.
        assertEquals("sab theek?", store.history("group:grp-9").single().body)
        // The notification is titled with the group name, not the sender.
        assertEquals("RaltaVo • Family", shadowOf(notifications().single()).contentTitle)
        val groups = launch(GroupActivity::class.java)
        groups.tap("Open: Family")
        assertTrue(groups.texts().contains("Bilal: sab theek?"))
    }

    @Test fun sendNeedsAChosenGroupWithMembers() {
        startService()
        // A group with no members, created straight in the store.
        store.createGroup("g", "Khali", 1)
        val groups = launch(GroupActivity::class.java)
        groups.edit("Group message likho").setText("hi")
        groups.tap("Send to Group")
        // Sending before choosing a group only toasts.
        assertEquals("Pehle group select karo", toast())
        groups.tap("Open: Khali"); groups.tap("Send to Group")
        assertEquals("Group mein koi member nahi — pehle member add karo", toast())
        // Neither refused send leaves anything in the group's history.
        assertTrue(store.history("group:g").isEmpty())
    }
}
