/*
 * Runs as a long-lived foreground service that owns the Bluetooth chat engine and the local
 * message store, and turns chat callbacks into stored messages, notifications and forwarded UI
 * callbacks. onCreate must finish before anything else is used: it builds the adapter, store and
 * chat objects, fixes the local ID and display name, goes foreground, and only then starts the
 * listening server. Incoming texts, group texts and files are saved first. A notification is shown
 * and the bound UI is told only when store.insert returns true. The peer address comes from the
 * chat engine, with currentPeerAddress as the fallback. A hello from a peer flushes any relay
 * messages queued for that peer's ID.
 */
package com.raltavo.phase1

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * RaltaVoService — background foreground service. Bluetooth chat server
 * chalata hai, aane wale messages/files store karta hai aur bound UI ko
 * [UiListener] se batata hai.
 */
class RaltaVoService : Service(), BluetoothChatService.Listener {

    /**
     * Lets a client bound in the same process call the service's public methods directly on this
     * instance.
     */
    inner class LocalBinder : Binder() { fun getService(): RaltaVoService = this@RaltaVoService }

    private val binder = LocalBinder()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var chat: BluetoothChatService
    private lateinit var store: MessageStore

    /**
     * Set by whichever UI is bound. Every forward is null-safe, so events are still stored while
     * no UI is attached.
     */
    var uiListener: UiListener? = null
    /**
     * Set in onConnected and cleared in onDisconnected. The receive handlers use it when
     * chat.peerAddress is already null.
     */
    var currentPeerAddress: String? = null
        private set

    /** Message movement / connection ka callback */
    interface UiListener {
        fun onStateChanged(state: String)
        fun onConnected(deviceName: String, deviceAddress: String)
        fun onDisconnected()
        fun onMessageReceived(id: String, fromName: String, text: String, ts: Long, groupId: String?, groupName: String?)
        /** ACK aaya — message status store me "acked" ho chuka hai. */
        fun onAckReceived(id: String)
        /** Image/voice file local save ho chuki hai */
        fun onFileReceived(id: String, fromName: String, kind: String, path: String, filename: String, ts: Long)
        fun onError(message: String)
    }

    override fun onCreate() {
        super.onCreate()
        adapter = getSystemService(BluetoothManager::class.java)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()
        store = MessageStore(this)
        chat = BluetoothChatService(adapter, this)

        // Local App ID — user ka ek hi self address, ek baar bana ke hamesha yahi
        val prefs = getSharedPreferences("raltavo", MODE_PRIVATE)
        // The ID is generated only when none is saved, then reused on every start. It is "NX-"
        // plus six random characters from an alphabet without I, O, 0 and 1, for example
        // "NX-7KQ2MZ".
        var myId = prefs.getString("my_raltavo_id", null)
        if (myId.isNullOrEmpty()) {
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            myId = "NX-" + (1..6).map { chars.random() }.joinToString("")
            prefs.edit().putString("my_raltavo_id", myId).apply()
        }
        // The ID and name are assigned before startServer, so the chat engine has them before any
        // peer can connect.
        chat.myRaltavoId = myId
        // Display name: settings wala naam, warna Bluetooth adapter ka naam
        chat.myName = prefs.getString("account_name", null)
            ?: adapter.name
            ?: "RaltaVo"

        // Going foreground comes before the server starts. On Android O and later, a service
        // started with startForegroundService must call startForeground promptly.
        startAsForeground()
        chat.startServer()   // hamesha sun-ne wala server
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. startAsForeground
     * runs again so the notification is re-posted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startAsForeground()
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Creating a channel that already exists has no effect, so this is safe to repeat from both
     * onCreate and onStartCommand. The notification always uses id 1.
     */
    private fun startAsForeground() {
        val chId = "raltavo_service"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(chId, "RaltaVo listening", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n: Notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, chId) else @Suppress("DEPRECATION") Notification.Builder(this))
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("RaltaVo sun raha hai")
            .setContentText("Paas ke contacts se message aa sakta hai — internet ki zaroorat nahi")
            .setContentIntent(pi).build()
        startForeground(1, n)
    }

    // ---- public API UI use karega ----

    val isConnected: Boolean get() = chat.isConnected
    val peerAddress: String? get() = chat.peerAddress

    fun connect(device: BluetoothDevice) = chat.connect(device)
    fun disconnect() = chat.disconnect()
    fun sendMessage(
        id: String, fromName: String, text: String, ts: Long,
        groupId: String? = null, destId: String? = null, groupName: String? = null
    ) = chat.sendMessage(id, fromName, text, ts, groupId, destId, groupName)

    /** Group send — member ek-ek karke connect karke bhejta hai (jab wo paas ho) */
    fun sendToGroup(
        groupId: String, groupName: String, members: List<Contact>,
        text: String, fromName: String
    ) {
        // Runs on its own thread because it sleeps while polling. For each member it connects,
        // then polls up to 80 times at 100 ms, about 8 seconds. It sends only if the connection
        // came up. Members whose address cannot be resolved are skipped. Every member gets the
        // same generated UUID, so all copies share one message id.
        thread {
            val id = UUID.randomUUID().toString()
            for (m in members) {
                val dev = getRemoteDevice(m.address) ?: continue
                chat.connect(dev)
                var wait = 0
                while (!chat.isConnected && wait < 80) { Thread.sleep(100); wait++ }
                if (chat.isConnected) {
                    chat.sendMessage(id, fromName, text, System.currentTimeMillis(), groupId, null, groupName)
                }
            }
        }
    }

    fun sendFile(id: String, fromName: String, kind: String, filename: String, dataBase64: String, ts: Long) =
        chat.sendFile(id, fromName, kind, filename, dataBase64, ts)

    /** Bluetooth address se BluetoothDevice object nikalna */
    fun getRemoteDevice(address: String): BluetoothDevice? = try {
        adapter.getRemoteDevice(address)
    } catch (_: Exception) { null }

    /** Paired devices ki list; error par khaali set */
    fun bondedDevices(): Set<BluetoothDevice> =
        try { adapter.bondedDevices } catch (_: Exception) { emptySet() }

    /** Paired saved contacts se ek-ek karke connect try; connect ho jaaye to ruk jaata hai. */
    fun autoConnectSavedContacts() {
        // Tries contacts in store order and stops as soon as any connection exists. Contacts that
        // are not bonded, or whose address fails to resolve, are skipped. Each attempt waits a
        // fixed 8 seconds before checking the connection.
        thread {
            for (c in store.allContacts()) {
                if (chat.isConnected) return@thread
                val dev = getRemoteDevice(c.address) ?: continue
                if (dev.bondState == BluetoothDevice.BOND_BONDED) {
                    chat.connect(dev)
                    Thread.sleep(8000)
                    if (chat.isConnected) return@thread
                }
            }
        }
    }

    // ---- BluetoothChatService.Listener → UiListener ----

    override fun onStateChanged(state: String) { uiListener?.onStateChanged(state) }

    /**
     * The resolved display name, not the raw Bluetooth name, is both saved as last_peer_name and
     * passed to the UI.
     */
    override fun onConnected(deviceName: String, deviceAddress: String) {
        currentPeerAddress = deviceAddress
        val shown = store.displayName(deviceAddress, deviceName)
        getSharedPreferences("raltavo", MODE_PRIVATE).edit()
            .putString("last_peer", deviceAddress)
            .putString("last_peer_name", shown)
            .apply()
        uiListener?.onConnected(shown, deviceAddress)
    }

    override fun onDisconnected() {
        currentPeerAddress = null
        uiListener?.onDisconnected()
    }

    override fun onMessageReceived(
        id: String,
        fromName: String,
        text: String,
        ts: Long,
        groupId: String?,
        destId: String?,
        groupName: String?
    ) {
        // If neither address is known, the message is dropped without being stored.
        val peer = chat.peerAddress ?: currentPeerAddress ?: return
        val senderName = store.displayName(peer, fromName)

        // Group messages are stored under the peer key "group:<groupId>", so groupId "g1" becomes
        // "group:g1". createGroup is called on every group message, and "Group" is used when no
        // name arrives.
        if (groupId != null) {
            // Ensure karo ki group local hai (agar pehli baar sun rahe ho to naam se banao)
            store.createGroup(groupId, groupName ?: "Group", ts)
            val groupPeerId = "group:$groupId"
            val g = ChatMessage(id, groupPeerId, senderName, "in", text, ts, "acked")
            if (store.insert(g)) {
                NotificationHelper.showMessage(this, groupName ?: "Group", "$senderName: $text")
                uiListener?.onMessageReceived(id, senderName, text, ts, groupId, groupName)
            }
            return
        }

        // Incoming messages are stored with status "acked" straight away.
        val msg = ChatMessage(id, peer, senderName, "in", text, ts, "acked")
        if (store.insert(msg)) {
            NotificationHelper.showMessage(this, senderName, text)
            uiListener?.onMessageReceived(id, senderName, text, ts, null, null)
        }
    }

    /**
     * An empty ID is ignored. Otherwise the ID is bound to the connected address, and queued
     * relays are sent on a background thread.
     */
    override fun onHelloReceived(raltavoId: String, name: String) {
        val peer = chat.peerAddress ?: return
        if (raltavoId.isNotEmpty()) {
            store.setContactRaltavoId(peer, raltavoId)
            // Is device ke liye relay bag me pade msgs ab deliver karo.
            thread {
                for (r in store.relayFor(raltavoId)) {
                    // TTL khatam: relay bag se hata do
                    if (r.ttl <= 0) { store.removeRelay(r.id); continue }
                    val sent = chat.sendMessage(r.id, r.fromName, r.body, r.ts, null, raltavoId)
                    if (!sent) break   // bhejna fail — baaki agli baar
                    store.removeRelay(r.id)   // delivered — ab relay bag se hata do
                }
            }
        }
    }

    /**
     * Relayed messages are queued only, as kind "text" with the received ttl. Nothing is shown or
     * forwarded to the UI here.
     */
    override fun onRelayReceived(id: String, fromName: String, text: String, ts: Long, destId: String, ttl: Int) {
        store.queueRelay(MessageStore.RelayMsg(id, destId, fromName, text, "text", ts, ttl))
    }

    override fun onFileReceived(id: String, fromName: String, kind: String, filename: String, dataBase64: String, ts: Long) {
        val peer = chat.peerAddress ?: currentPeerAddress ?: return
        val senderName = store.displayName(peer, fromName)
        try {
            val bytes = Base64.decode(dataBase64, Base64.DEFAULT)
            val dir = File(filesDir, "received").apply { mkdirs() }
            // Any character outside letters, digits, dot, underscore and hyphen becomes "_". Id
            // "a/b" and filename "my pic.jpg" give the file "a_b_my_pic.jpg" under
            // filesDir/received.
            val safeName = filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val safeId = id.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val file = File(dir, "${safeId}_$safeName")
            FileOutputStream(file).use { it.write(bytes) }
            // Message DB me isi path ke sath save karo
            val body = "FILE|$kind|${file.absolutePath}|$safeName"
            val msg = ChatMessage(id, peer, senderName, "in", body, ts, "acked")
            if (store.insert(msg)) {
                // Any kind other than "image" is labelled as a voice message.
                val label = if (kind == "image") "Image aayi hai" else "Voice message aaya hai"
                NotificationHelper.showMessage(this, senderName, label)
                uiListener?.onFileReceived(id, senderName, kind, file.absolutePath, safeName, ts)
            }
        } catch (e: Exception) {
            // Bad Base64, write errors and store errors all end up here as a single UI error. The
            // message is not inserted when the failure comes before insert.
            uiListener?.onError("File receive fail: ${e.message}")
        }
    }

    /**
     * The store is updated before the UI is told, so the UI sees the status already set to
     * "acked".
     */
    override fun onAckReceived(id: String) {
        store.updateStatus(id, "acked")
        uiListener?.onAckReceived(id)
    }

    override fun onError(message: String) { uiListener?.onError(message) }

    companion object {
        /**
         * On Android O and later the service must be started with startForegroundService. onCreate
         * then satisfies that by calling startForeground.
         */
        fun start(ctx: Context) {
            val i = Intent(ctx, RaltaVoService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }
    }
}
