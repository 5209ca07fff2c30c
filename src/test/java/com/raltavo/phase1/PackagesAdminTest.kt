/*
 * Tests the payment packages screen and the admin dashboard, both reached by clicking
 * MainActivity's buttons. A submitted package becomes a pending payment in the store. The admin
 * screen, once unlocked with the PIN, shows totals drawn from contacts, groups, payments and the
 * relay queue. Its approve and reject buttons change payment status and the totals with them.
 */
package com.raltavo.phase1

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9 packages, J10 admin dashboard. */
@RunWith(RobolectricTestRunner::class)
class PackagesAdminTest {
    private val store by lazy { MessageStore(app) }

    /** Opens a screen from MainActivity's button, as the user does. */
    private fun open(buttonId: Int): Activity {
        // The service is started first so MainActivity can bind to it.
        startService()
        val main = launch(MainActivity::class.java)
        main.findViewById<android.view.View>(buttonId).performClick()
        // The button's own intent decides which screen opens, so the test follows the real
        // navigation target.
        val intent = shadowOf(main).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>)
    }

    private fun submit(screen: Activity, pkg: String, trx: String) {
        // Chooses a package by label, enters the TRX ID and submits.
        screen.tap(pkg); screen.edit("TRX ID (Transaction ID)").setText(trx); screen.tap("Submit Payment")
    }

    @Test fun packageIsSubmittedWithATrxIdAsPendingAndListed() {
        val pay = open(R.id.btnPackages)
        // Each package costs 200 per connection plus 50: 1 gives Rs. 250, 3 gives Rs. 650, 6 gives
        // Rs. 1250.
        assertEquals((1..6).map { "$it connection(s) — Rs. ${it * 200 + 50}" },
            pay.texts().filter { it.contains("connection(s) — Rs.") })
        pay.tap("3 connection(s)")
        pay.tap("Submit Payment")
        // Submitting without a TRX ID is refused with a toast, and nothing is stored.
        assertEquals("Reference likho", toast())
        assertTrue(store.allPayments().isEmpty())
        submit(pay, "3 connection(s)", "TRX-1")
        // Three connections at 3 * 200 + 50 = 650, stored as pending.
        assertEquals(listOf(3, 650, "TRX-1", "pending"), store.allPayments().single().let { listOf(it.connections, it.amount, it.reference, it.status) })
        assertTrue(pay.texts().contains("3 conn — Rs. 650 — TRX-1 — pending"))
        // With the only payment still pending, the active package shows 0.
        assertTrue(pay.texts().contains("Active package: 0 connection(s) approved"))
    }

    @Test fun adminWithThePinSeesTotalsAndApprovesOrRejects() {
        // A relay entry queued before opening, so the dashboard's queue total is 1.
        store.queueRelay(MessageStore.RelayMsg("r", "NX-X", "A", "b", "text", 1, 5))
        val admin = open(R.id.btnAdmin)
        admin.edit("Admin PIN (default: 1234)").setText("0000")
        admin.tap("Open Dashboard")
        // A wrong PIN toasts, and the totals stay hidden.
        assertEquals("Ghalat PIN", toast())
        assertFalse(admin.texts().any { it.startsWith("Total contacts") })

        // Three payments at the package prices for 1, 2 and 3 connections.
        store.submitPayment("p1", 1, 250, "T1", 1); store.submitPayment("p2", 2, 450, "T2", 2); store.submitPayment("p3", 3, 650, "T3", 3)
        admin.edit("Admin PIN (default: 1234)").setText("1234")
        admin.tap("Open Dashboard")
        // All three are pending, and the queued relay counts 1.
        assertTrue(admin.texts().contains("Total contacts: 0\nTotal groups: 0\nApproved revenue: Rs. 0\nPending payments: 3\n" +
            "Approved payments: 0\nRejected payments: 0\nRelay queue (mesh): 1 message(s)\nActive connections: 0"))
        // tap hits the first matching button on screen; the trailing comments name the payment
        // each tap is expected to reach.
        admin.tap("Approve") // newest first: p3
        admin.tap("Reject")  // p2
        admin.tap("Approve") // p1
        assertEquals(listOf("approved", "rejected", "approved"), store.allPayments().map { it.status })
        val totals = admin.texts().first { it.startsWith("Total contacts") }
        // 900 = 650 from p3 + 250 from p1. The rejected 450 is not counted.
        assertTrue(totals, totals.contains("Approved revenue: Rs. 900\nPending payments: 0\nApproved payments: 2\nRejected payments: 1"))
        assertTrue(totals, totals.endsWith("Active connections: 3"))
        // The packages screen reflects the approvals.
        assertTrue(launch(PaymentActivity::class.java).texts().contains("Active package: 3 connection(s) approved"))
    }
}
