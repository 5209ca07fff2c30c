/*
 * Shows a statistics and payment-review panel only after the text typed into a numeric password
 * field matches the PIN. Until then nothing from MessageStore is shown; on a match, refresh builds
 * the panel from the store. Each pending payment gets Approve and Reject buttons. These write the
 * new status through MessageStore and then call refresh again, so the totals, revenue and rows
 * always reflect the store's current state.
 */
package com.raltavo.phase1

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Admin dashboard, opened with a PIN: shows totals and lets pending payments be approved or rejected.
 */
class AdminActivity : Activity() {
    private lateinit var store: MessageStore
    /**
     * Holds only the dynamic panel; refresh clears and refills it, so the PIN field and button
     * above it stay in place.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = MessageStore(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        root.addView(TextView(this).apply { text = "Admin Dashboard"; textSize = 22f })
        val pinField = EditText(this).apply {
            hint = "Admin PIN (default: 1234)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        root.addView(pinField)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val btn = Button(this).apply {
            text = "Open Dashboard"
            setOnClickListener {
                // The comparison is exact with no trimming, so input with extra spaces does not
                // open the panel.
                if (pinField.text.toString() == "1234") {
                    refresh()
                } else {
                    Toast.makeText(this@AdminActivity, "Ghalat PIN", Toast.LENGTH_SHORT).show()
                }
            }
        }
        root.addView(btn)
        root.addView(box)
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Rebuilds the panel from scratch on every call so no stale rows remain after a status change.
     * Payments are read once, so the summary counts and the rows below come from the same list.
     */
    private fun refresh() {
        box.removeAllViews()
        val payments = store.allPayments()
        box.addView(TextView(this).apply {
            // Statuses are counted by exact string match, so a payment whose status is none of the
            // three values appears in no count line.
            text = "Total contacts: ${store.allContacts().size}\n" +
                   "Total groups: ${store.allGroups().size}\n" +
                   "Approved revenue: Rs. ${store.approvedRevenue()}\n" +
                   "Pending payments: ${payments.count { it.status == "pending" }}\n" +
                   "Approved payments: ${payments.count { it.status == "approved" }}\n" +
                   "Rejected payments: ${payments.count { it.status == "rejected" }}\n" +
                   "Relay queue (mesh): ${store.relayCount()} message(s)\n" +
                   "Active connections: ${store.activeConnections()}"
        })
        payments.forEach { p ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(this).apply { text = "${p.connections} conn Rs.${p.amount} ${p.reference} [${p.status}]  " })
            // Only pending rows get buttons; approved and rejected rows are display-only, so a
            // decision cannot be changed from this screen.
            if (p.status == "pending") {
                row.addView(Button(this).apply {
                    text = "Approve"; setOnClickListener {
                        store.setPaymentStatus(p.id, "approved")
                        Toast.makeText(this@AdminActivity, "Approved — package active", Toast.LENGTH_SHORT).show()
                        // Refreshing after the write drops this row's buttons, because the payment
                        // is no longer pending.
                        refresh()
                    }
                })
                row.addView(Button(this).apply {
                    text = "Reject"; setOnClickListener {
                        store.setPaymentStatus(p.id, "rejected"); refresh()
                    }
                })
            }
            box.addView(row)
        }
    }
}
