/*
 * Builds a screen for creating groups, adding saved contacts to them and posting group messages.
 * All data is read from and written to a MessageStore made in onCreate. The bound RaltaVoService
 * is used only to deliver outgoing group messages. Creating a group collects a TRX ID in a dialog,
 * then writes the group, a paid mark under the key "group:<id>" and a payment record before
 * redrawing the list. Opening a group sets currentGroupId and currentGroupName, which both the
 * send handler and refreshChat depend on, and messages are stored and read under that same
 * "group:<id>" key.
 */
package com.raltavo.phase1

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Group chat. Flow:
 *  1) Group banao (naam do, Rs 200 payment ki TRX ID do)
 *  2) Contacts se members add karo
 *  3) Message likho + "Send to Group" — message local save hota hai aur
 *     service ke through sab members ko bheja jata hai
 */
class GroupActivity : Activity() {

    /**
     * Must be assigned in onCreate before refreshGroups or any click handler touches it.
     */
    private lateinit var store: MessageStore
    /**
     * Null until the binding callback fires, and null again after a disconnect, so sending goes
     * through ?. and skips delivery while unbound.
     */
    private var svc: RaltaVoService? = null
    private val conn = object : ServiceConnection {
        // The binder is cast to RaltaVoService.LocalBinder, so this connection works only with
        // that service's in-process binder.
        override fun onServiceConnected(n: ComponentName, b: IBinder) { svc = (b as RaltaVoService.LocalBinder).getService() }
        override fun onServiceDisconnected(n: ComponentName) { svc = null }
    }

    private lateinit var groupBox: LinearLayout
    private lateinit var chatBox: LinearLayout
    private lateinit var chatTitle: TextView
    /**
     * Set by a group's Open button. While it is null, Send shows a prompt and refreshChat leaves
     * the chat box empty.
     */
    private var currentGroupId: String? = null
    private var currentGroupName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = MessageStore(this)
        RaltaVoService.start(this)
        // Binding is asynchronous, so svc stays null until onServiceConnected runs, and a message
        // sent before then is only stored locally.
        bindService(Intent(this, RaltaVoService::class.java), conn, Context.BIND_AUTO_CREATE)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        root.addView(TextView(this).apply { text = "Groups"; textSize = 22f })

        val nameIn = EditText(this).apply { hint = "Group ka naam" }
        root.addView(nameIn)
        root.addView(Button(this).apply {
            text = "Create Group — Rs 200 payment"
            setOnClickListener {
                val n = nameIn.text.toString().trim()
                // A blank name returns before any dialog is shown, so no group or payment is
                // created.
                if (n.isEmpty()) return@setOnClickListener
                // group banane se pehle Rs 200 payment (TRX ID ke saath)
                val trxIn = EditText(this@GroupActivity).apply { hint = "TRX ID (Transaction ID)" }
                val info = TextView(this@GroupActivity).apply {
                    text = "Group banane se pehle Rs 200 pay karo:\n\n" +
                           "EasyPaisa account: Nadeem Ahmed\nNumber: 03001234567\n\n" +
                           "200 bhejo, phir TRX ID likho. Pay karte hi group ban jayega, " +
                           "aur B, C, D sab is group mein FREE chat kar sakenge."
                }
                val box = LinearLayout(this@GroupActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 32, 48, 32)
                    addView(info)
                    addView(trxIn)
                }
                AlertDialog.Builder(this@GroupActivity)
                    .setTitle("Naya group — Rs 200 payment")
                    .setView(box)
                    .setPositiveButton("200 Pay karo") { _, _ ->
                        val trx = trxIn.text.toString().trim()
                        // With an empty TRX ID nothing is written. The positive button still
                        // dismisses the dialog, so the user must start again.
                        if (trx.isEmpty()) {
                            Toast.makeText(this@GroupActivity, "TRX ID likho — bina TRX ID ke payment confirm nahi hogi", Toast.LENGTH_LONG).show()
                            return@setPositiveButton
                        }
                        // A random UUID is the group id, so two groups with the same name stay
                        // separate.
                        val id = java.util.UUID.randomUUID().toString()
                        store.createGroup(id, n, System.currentTimeMillis())
                        // The paid mark uses the same "group:<id>" key that the send handler and
                        // refreshChat use for this group's messages.
                        store.markPaid("group:$id", "me")              // group free ho gaya (paid)
                        // payment record
                        store.submitPayment(java.util.UUID.randomUUID().toString(), 1, 200, trx, System.currentTimeMillis())
                        Toast.makeText(this@GroupActivity, "Payment ho gaya — group ban gaya: $n. Ab members add karo.", Toast.LENGTH_LONG).show()
                        // Redraws so the new group appears with its Open and Add member buttons.
                        refreshGroups()
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        })

        groupBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(groupBox)

        chatTitle = TextView(this).apply { text = "Group chat: (koi group select nahi)" }
        root.addView(chatTitle)
        chatBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(chatBox)

        val msgIn = EditText(this).apply { hint = "Group message likho" }
        root.addView(msgIn)
        root.addView(Button(this).apply {
            text = "Send to Group"
            setOnClickListener {
                val gid = currentGroupId ?: run {
                    Toast.makeText(this@GroupActivity, "Pehle group select karo", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val body = msgIn.text.toString().trim()
                if (body.isEmpty()) return@setOnClickListener
                val gname = currentGroupName ?: "Group"
                // Members are read fresh from the store on every send, so ones added after the
                // group was opened are included.
                val members = store.groupMembers(gid)
                // With no members nothing is stored or sent, not even the local echo.
                if (members.isEmpty()) {
                    Toast.makeText(this@GroupActivity, "Group mein koi member nahi — pehle member add karo", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // local echo, phir service se members ko bhejo
                val local = ChatMessage(
                    java.util.UUID.randomUUID().toString(), "group:$gid", "Aap", "out",
                    body, System.currentTimeMillis(), "sent"
                )
                // Stored as an outgoing "sent" message before delivery is attempted, so it appears
                // in refreshChat even when svc is null.
                store.insert(local)
                msgIn.setText("")
                // The sender name comes from the "account_name" preference and falls back to
                // "RaltaVo" when unset.
                val myName = getSharedPreferences("raltavo", Context.MODE_PRIVATE)
                    .getString("account_name", null) ?: "RaltaVo"
                svc?.sendToGroup(gid, gname, members, body, myName)
                Toast.makeText(this@GroupActivity, "Group message bhej raha hai — members range mein aate hi milega", Toast.LENGTH_SHORT).show()
                refreshChat()
            }
        })

        setContentView(ScrollView(this).apply { addView(root) })
        refreshGroups()
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not registered, so any
     * exception here is ignored.
     */
    override fun onDestroy() { super.onDestroy(); try { unbindService(conn) } catch (_: Exception) {} }

    /**
     * Rebuilds the list from scratch: each group gets an Open button plus one Add member button
     * per stored contact. For example, 2 groups and 3 contacts give 8 buttons. Contacts saved
     * elsewhere appear only after the next redraw.
     */
    private fun refreshGroups() {
        groupBox.removeAllViews()
        for (g in store.allGroups()) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            row.addView(Button(this).apply {
                text = "Open: ${g.name}"
                // Opening stores both the id and the name for the send handler, updates the title
                // and reloads that group's history.
                setOnClickListener { currentGroupId = g.id; currentGroupName = g.name; chatTitle.text = "Group chat: ${g.name}"; refreshChat() }
            })
            // members add (contacts me se)
            for (c in store.allContacts()) {
                row.addView(Button(this).apply {
                    text = "Add member: ${c.name} (${c.number})"
                    setOnClickListener {
                        // Stores the contact's address and name under this group. The list is not
                        // redrawn, and the new member is picked up by groupMembers on the next
                        // send.
                        store.addGroupMember(g.id, c.address, c.name)
                        Toast.makeText(this@GroupActivity, "${c.name} group mein add ho gaya", Toast.LENGTH_SHORT).show()
                    }
                })
            }
            groupBox.addView(row)
        }
    }

    /**
     * Clearing first keeps two groups' histories from mixing when the user switches groups.
     */
    private fun refreshChat() {
        chatBox.removeAllViews()
        val gid = currentGroupId ?: return
        for (m in store.history("group:$gid")) {
            chatBox.addView(TextView(this).apply {
                // Outgoing messages are labelled "Aap", and all others by their stored peerName.
                text = if (m.direction == "out") "Aap: ${m.body}" else "${m.peerName}: ${m.body}"
            })
        }
    }
}
