/*
 * Keeps the app's local data in one SQLite database: chat messages, contacts, groups and their
 * members, payment records, peers marked as paid, and relay messages waiting for a destination.
 * The helper creates every table on first install, and on upgrade it adds whichever non-message
 * tables are missing. Each public method opens the readable or writable database on demand and
 * runs one query, insert, update or delete. Readers build rows by column position, so they depend
 * on the column order in the CREATE TABLE statements. Contacts link the address-based chat data to
 * the raltavo_id used for relay routing, and the payment and paid-peer tables feed the coverage
 * checks.
 */
package com.raltavo.phase1

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local store for message history, contacts, groups, payments and the
 * store-and-forward relay queue.
 */
class MessageStore(context: Context) :
    SQLiteOpenHelper(context, "raltavo.db", null, 3) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE messages(
                id TEXT PRIMARY KEY,
                peer_address TEXT NOT NULL,
                peer_name TEXT NOT NULL,
                direction TEXT NOT NULL,
                body TEXT NOT NULL,
                ts INTEGER NOT NULL,
                status TEXT NOT NULL
            )"""
        )
        // This index matches history's filter on peer_address and its sort on ts, so loading one
        // conversation does not have to scan all messages.
        db.execSQL("CREATE INDEX idx_peer ON messages(peer_address, ts)")
        db.execSQL(
            """CREATE TABLE contacts(
                address TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                number TEXT NOT NULL,
                raltavo_id TEXT
            )"""
        )
        db.execSQL("""CREATE TABLE groups(
            id TEXT PRIMARY KEY, name TEXT NOT NULL, ts INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE group_members(
            group_id TEXT NOT NULL, address TEXT NOT NULL, name TEXT NOT NULL,
            PRIMARY KEY(group_id, address))""")
        db.execSQL("""CREATE TABLE payments(
            id TEXT PRIMARY KEY, connections INTEGER NOT NULL, amount INTEGER NOT NULL,
            reference TEXT NOT NULL, status TEXT NOT NULL, ts INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE relay_queue(
            id TEXT PRIMARY KEY, dest_id TEXT NOT NULL, from_name TEXT NOT NULL,
            body TEXT NOT NULL, kind TEXT NOT NULL, ts INTEGER NOT NULL, ttl INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE paid_connections(
            peer TEXT PRIMARY KEY, paid_by TEXT NOT NULL, ts INTEGER NOT NULL)""")
    }

    /**
     * Every statement uses IF NOT EXISTS or a guarded ALTER, so this can run from any older
     * version and can also run again without failing. The messages table and idx_peer are left as
     * they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("""CREATE TABLE IF NOT EXISTS contacts(
            address TEXT PRIMARY KEY, name TEXT NOT NULL, number TEXT NOT NULL, raltavo_id TEXT)""")
        // Fails harmlessly when the column already exists
        try { db.execSQL("ALTER TABLE contacts ADD COLUMN raltavo_id TEXT") } catch (_: Exception) {}
        db.execSQL("""CREATE TABLE IF NOT EXISTS groups(
            id TEXT PRIMARY KEY, name TEXT NOT NULL, ts INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS group_members(
            group_id TEXT NOT NULL, address TEXT NOT NULL, name TEXT NOT NULL,
            PRIMARY KEY(group_id, address))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS payments(
            id TEXT PRIMARY KEY, connections INTEGER NOT NULL, amount INTEGER NOT NULL,
            reference TEXT NOT NULL, status TEXT NOT NULL, ts INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS relay_queue(
            id TEXT PRIMARY KEY, dest_id TEXT NOT NULL, from_name TEXT NOT NULL,
            body TEXT NOT NULL, kind TEXT NOT NULL, ts INTEGER NOT NULL, ttl INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS paid_connections(
            peer TEXT PRIMARY KEY, paid_by TEXT NOT NULL, ts INTEGER NOT NULL)""")
    }

    /**
     * moveToFirst returns true when at least one row matches, so the method answers whether the
     * peer has a row at all. It reads nothing from that row.
     */
    fun isPaid(peer: String): Boolean = readableDatabase.query(
        "paid_connections", null, "peer=?", arrayOf(peer), null, null, null
    ).use { it.moveToFirst() }

    fun markPaid(peer: String, paidBy: String) {
        // CONFLICT_IGNORE keeps the first row for a peer, so later calls do not change the stored
        // paid_by or ts.
        writableDatabase.insertWithOnConflict("paid_connections", null, ContentValues().apply {
            put("peer", peer); put("paid_by", paidBy); put("ts", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** A peer is covered if marked paid or if any incoming message from them exists. */
    fun isCovered(peer: String): Boolean =
        isPaid(peer) || history(peer).any { it.direction == "in" }

    /**
     * Only address, name and number are written, and REPLACE clears raltavo_id, as noted below.
     */
    fun saveContact(c: Contact) {
        val v = ContentValues().apply {
            put("address", c.address); put("name", c.name); put("number", c.number)
        }
        // REPLACE deletes the old row and inserts a new one, so any raltavo_id already set for
        // this address becomes NULL. Call setContactRaltavoId again after saving.
        writableDatabase.insertWithOnConflict("contacts", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Passing null as the column list returns columns in table order: address, name and number at
     * indexes 0 to 2. This holds even on upgraded databases, because the ALTER adds raltavo_id as
     * the last column.
     */
    fun getContact(address: String): Contact? = readableDatabase.query(
        "contacts", null, "address=?", arrayOf(address), null, null, null
    ).use { c ->
        if (c.moveToFirst()) Contact(c.getString(0), c.getString(1), c.getString(2)) else null
    }

    fun allContacts(): List<Contact> {
        val out = mutableListOf<Contact>()
        // Sorting happens in SQL by name, so callers get contacts already in alphabetical order.
        readableDatabase.query("contacts", null, null, null, null, null, "name ASC").use { c ->
            while (c.moveToNext()) out += Contact(c.getString(0), c.getString(1), c.getString(2))
        }
        return out
    }

    /**
     * The caller's fallback is returned when no contact row exists for the address.
     */
    fun displayName(address: String, fallback: String): String =
        getContact(address)?.name ?: fallback

    fun insert(msg: ChatMessage): Boolean {
        val v = ContentValues().apply {
            put("id", msg.id); put("peer_address", msg.peerAddress); put("peer_name", msg.peerName)
            put("direction", msg.direction); put("body", msg.body); put("ts", msg.ts); put("status", msg.status)
        }
        // insertWithOnConflict returns -1 when the id already exists, so a repeated delivery of
        // the same message is stored once and this returns false. The caller can use that to tell
        // a new message from a duplicate.
        return writableDatabase.insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    fun updateStatus(id: String, status: String) {
        val v = ContentValues().apply { put("status", status) }
        // This does nothing when no message has the given id.
        writableDatabase.update("messages", v, "id=?", arrayOf(id))
    }

    /**
     * Rows are built by position, matching the messages column order: id, peer_address, peer_name,
     * direction, body, ts, status. Results are oldest first.
     */
    fun history(peerAddress: String): List<ChatMessage> {
        val out = mutableListOf<ChatMessage>()
        readableDatabase.query(
            "messages", null, "peer_address=?", arrayOf(peerAddress), null, null, "ts ASC"
        ).use { c ->
            while (c.moveToNext()) out += ChatMessage(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.getLong(5), c.getString(6)
            )
        }
        return out
    }

    fun pending(peerAddress: String? = null): List<ChatMessage> {
        val out = mutableListOf<ChatMessage>()
        // The selection and the argument array must stay paired. For example, pending("a1") binds
        // "pending" to status and "a1" to peer_address, while pending() binds only "pending" and
        // returns queued messages for every peer.
        val sel = if (peerAddress == null) "status=?" else "status=? AND peer_address=?"
        val args = if (peerAddress == null) arrayOf("pending") else arrayOf("pending", peerAddress)
        readableDatabase.query("messages", null, sel, args, null, null, "ts ASC").use { c ->
            while (c.moveToNext()) out += ChatMessage(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.getLong(5), c.getString(6)
            )
        }
        return out
    }

    /* --- groups --- */

    data class Group(val id: String, val name: String, val ts: Long)

    fun createGroup(id: String, name: String, ts: Long) {
        val v = ContentValues().apply { put("id", id); put("name", name); put("ts", ts) }
        /**
         * A repeated id is ignored, so the name and ts given first are kept.
         */
        writableDatabase.insertWithOnConflict("groups", null, v, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun allGroups(): List<Group> {
        val out = mutableListOf<Group>()
        readableDatabase.query("groups", null, null, null, null, null, "ts ASC").use { c ->
            while (c.moveToNext()) out += Group(c.getString(0), c.getString(1), c.getLong(2))
        }
        return out
    }

    fun addGroupMember(groupId: String, address: String, name: String) {
        val v = ContentValues().apply {
            put("group_id", groupId); put("address", address); put("name", name)
        }
        // The composite key (group_id, address) means that adding the same member twice keeps the
        // first name.
        writableDatabase.insertWithOnConflict("group_members", null, v, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun groupMembers(groupId: String): List<Contact> {
        val out = mutableListOf<Contact>()
        readableDatabase.query("group_members", null, "group_id=?", arrayOf(groupId), null, null, "name ASC")
            .use { c -> while (c.moveToNext()) out += Contact(c.getString(1), c.getString(2), "") }
        return out
    }

    fun groupById(id: String): Group? = readableDatabase.query(
        "groups", null, "id=?", arrayOf(id), null, null, null
    ).use { c -> if (c.moveToFirst()) Group(c.getString(0), c.getString(1), c.getLong(2)) else null }

    /* --- connection payments --- */

    data class Payment(
        val id: String, val connections: Int, val amount: Int,
        val reference: String, val status: String, val ts: Long
    )

    fun submitPayment(id: String, connections: Int, amount: Int, reference: String, ts: Long) {
        val v = ContentValues().apply {
            put("id", id); put("connections", connections); put("amount", amount)
            // Every new payment starts as "pending". Only setPaymentStatus moves it to another
            // status.
            put("reference", reference); put("status", "pending"); put("ts", ts)
        }
        writableDatabase.insert("payments", null, v)
    }

    fun allPayments(): List<Payment> {
        val out = mutableListOf<Payment>()
        // Rows come back newest first, ordered by the ts given at submit time.
        readableDatabase.query("payments", null, null, null, null, null, "ts DESC").use { c ->
            while (c.moveToNext()) out += Payment(
                c.getString(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getLong(5)
            )
        }
        return out
    }

    fun setPaymentStatus(id: String, status: String) {
        val v = ContentValues().apply { put("status", status) }
        // Only rows set to "approved" here count toward activeConnections and approvedRevenue.
        writableDatabase.update("payments", v, "id=?", arrayOf(id))
    }

    /** Connection count of the latest approved payment, or 0 if none. */
    fun activeConnections(): Int = readableDatabase.query(
        "payments", null, "status=?", arrayOf("approved"), null, null, "ts DESC", "1"
    ).use { c -> if (c.moveToFirst()) c.getInt(1) else 0 }

    /**
     * Sums the amount column of approved rows only. For example, approved amounts of 500 and 300
     * plus a pending 200 give 800.
     */
    fun approvedRevenue(): Int {
        var sum = 0
        readableDatabase.query("payments", null, "status=?", arrayOf("approved"), null, null, null)
            .use { c -> while (c.moveToNext()) sum += c.getInt(2) }
        return sum
    }

    /* --- mesh routing: contact ids and the relay queue --- */

    fun setContactRaltavoId(address: String, raltavoId: String) {
        // The update only changes an existing contact row. If saveContact has not run for this
        // address, nothing is stored. Because saveContact clears this column, this must be called
        // after it.
        val v = ContentValues().apply { put("raltavo_id", raltavoId) }
        writableDatabase.update("contacts", v, "address=?", arrayOf(address))
    }

    /**
     * raltavo_id is not unique, so when several contacts share it, only one of them is returned.
     */
    fun contactByRaltavoId(raltavoId: String): Contact? = readableDatabase.query(
        "contacts", null, "raltavo_id=?", arrayOf(raltavoId), null, null, null
    ).use { c -> if (c.moveToFirst()) Contact(c.getString(0), c.getString(1), c.getString(2)) else null }

    data class RelayMsg(
        val id: String, val destId: String, val fromName: String,
        val body: String, val kind: String, val ts: Long, val ttl: Int
    )

    /**
     * The relay id is the primary key with CONFLICT_IGNORE, so a message received again from
     * another peer is queued only once.
     */
    fun queueRelay(m: RelayMsg) {
        val v = ContentValues().apply {
            put("id", m.id); put("dest_id", m.destId); put("from_name", m.fromName)
            put("body", m.body); put("kind", m.kind); put("ts", m.ts); put("ttl", m.ttl)
        }
        writableDatabase.insertWithOnConflict("relay_queue", null, v, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Returns queued messages for one destination, oldest first. The ttl comes back exactly as
     * stored, because nothing in this class changes it.
     */
    fun relayFor(destId: String): List<RelayMsg> {
        val out = mutableListOf<RelayMsg>()
        readableDatabase.query("relay_queue", null, "dest_id=?", arrayOf(destId), null, null, "ts ASC")
            .use { c -> while (c.moveToNext()) out += RelayMsg(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.getLong(5), c.getInt(6)
            ) }
        return out
    }

    /**
     * Deletes by id, so a message returned by relayFor stays queued until it is removed here.
     */
    fun removeRelay(id: String) { writableDatabase.delete("relay_queue", "id=?", arrayOf(id)) }
    /**
     * Counts queued messages for all destinations together. COUNT(*) always returns one row, and
     * the 0 branch covers a cursor that cannot move.
     */
    fun relayCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM relay_queue", null
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
}
