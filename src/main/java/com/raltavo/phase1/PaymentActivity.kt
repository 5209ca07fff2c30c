/*
 * Shows package prices, lets the user pick a connection count and records a payment against a
 * typed TRX ID. Each submission is written through MessageStore, and the list of stored payments
 * below is then redrawn. The approved count is read once in onCreate and is not refreshed after a
 * submit. The price rule n * 200 + 50 is computed twice, once for the buttons and once on submit,
 * so the two must stay in step.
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
 * Connection packages/payments. TRX ID ke saath payment submit hoti hai;
 * status pending rehta hai jab tak admin approve na kare.
 */
class PaymentActivity : Activity() {

    private lateinit var store: MessageStore
    /**
     * This is the connection count for the next submit. It stays 1 if no package button is tapped,
     * so that submit charges Rs. 250.
     */
    private var selected = 1
    private lateinit var listBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = MessageStore(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        root.addView(TextView(this).apply { text = "Connection Packages"; textSize = 22f })
        root.addView(TextView(this).apply {
            text = "Payment bhejo is account par:\nEasyPaisa — Nadeem Ahmed\nNumber: 03001234567\n\n" +
                    "Naya system: har NAYA contact ya NAYA group = Rs. 200 (jo shuru kare wo dega, " +
                    "doosri taraf ka jawab FREE). Ek poora group bhi sirf 1 connection hai, " +
                    "members par alag charge nahi. Purane packages neeche bhi hain: " +
                    "1 connection = Rs. 250, har extra + Rs. 200."
        })
        root.addView(TextView(this).apply { text = "Active package: ${store.activeConnections()} connection(s) approved" })

        for (n in 1..6) {
            // This gives Rs. 250 for the first connection plus Rs. 200 for each extra: 1 gives
            // 250, 3 gives 650 and 6 gives 1250.
            val price = n * 200 + 50
            root.addView(Button(this).apply {
                text = "$n connection(s) — Rs. $price"
                setOnClickListener {
                    // Only remembers the choice, and nothing is written until Submit.
                    selected = n
                    Toast.makeText(this@PaymentActivity, "$n connection(s) select hue — Rs. $price", Toast.LENGTH_SHORT).show()
                }
            })
        }

        val ref = EditText(this).apply { hint = "TRX ID (Transaction ID)" }
        root.addView(ref)
        root.addView(Button(this).apply {
            text = "Submit Payment (Manual Verification)"
            setOnClickListener {
                val r = ref.text.toString().trim()
                // An empty reference stops the submit before anything is written.
                if (r.isEmpty()) {
                    Toast.makeText(this@PaymentActivity, "Reference likho", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The amount is recomputed from selected rather than taken from the button, so
                // selected 2 gives 450.
                val amount = selected * 200 + 50
                // A fresh random UUID is passed as the id each time, along with the count, the
                // computed amount, the reference and the current time.
                store.submitPayment(java.util.UUID.randomUUID().toString(), selected, amount, r, System.currentTimeMillis())
                Toast.makeText(this@PaymentActivity, "Payment pending mein gaya — Admin approve karega, tab package active hoga", Toast.LENGTH_LONG).show()
                refresh()
            }
        })

        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(this).apply { text = "Meri payments:" })
        root.addView(listBox)

        setContentView(ScrollView(this).apply { addView(root) })
        refresh()
    }

    /**
     * Clears and re-adds one line per stored payment showing count, amount, reference and status,
     * so repeated calls never duplicate rows.
     */
    private fun refresh() {
        listBox.removeAllViews()
        for (p in store.allPayments()) {
            listBox.addView(TextView(this).apply {
                text = "${p.connections} conn — Rs. ${p.amount} — ${p.reference} — ${p.status}"
            })
        }
    }
}
