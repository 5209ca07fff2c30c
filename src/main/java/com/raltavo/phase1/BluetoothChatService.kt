package com.raltavo.phase1

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.UUID

/**
 * Bluetooth Classic (RFCOMM / SPP) — dono phones ke beech chat.
 * Data line-based JSON: messages, files, ack aur hello.
 */
class BluetoothChatService(
    private val adapter: BluetoothAdapter,
    private val listener: Listener
) {
    interface Listener {
        fun onStateChanged(state: String)
        fun onConnected(deviceName: String, deviceAddress: String)
        fun onDisconnected()
        fun onMessageReceived(id: String, fromName: String, text: String, ts: Long, groupId: String?, destId: String?, groupName: String?)
        fun onRelayReceived(id: String, fromName: String, text: String, ts: Long, destId: String, ttl: Int)
        fun onFileReceived(id: String, fromName: String, kind: String, filename: String, dataBase64: String, ts: Long)
        fun onAckReceived(id: String)
        fun onHelloReceived(raltavoId: String, name: String)     // peer ki identity
        fun onError(message: String)
    }
    var myRaltavoId: String = ""   // mera RaltaVo ID — hello me bheja jaata hai aur "dest" se match hota hai

    companion object {
        const val SERVICE_NAME = "RaltaVo"
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34B")
    }

    var myName: String = "RaltaVo"   // hello me bheja jaane wala naam

    @Volatile private var acceptThread: AcceptThread? = null
    @Volatile private var connectThread: ConnectThread? = null
    @Volatile private var connectedThread: ConnectedThread? = null

    @Volatile var isConnected = false; private set
    @Volatile var peerName: String? = null; private set
    @Volatile var peerAddress: String? = null; private set

    private val main = Handler(Looper.getMainLooper())

    /** Ye phone server mode me laga rahega — doosre phone ko hamari taraf se connect hone deta hai. */
    fun startServer() {
        // Old threads are stopped first so only one server socket listens at a time.
        stopThreads(keepServer = false)
        AcceptThread().also { it.start(); acceptThread = it }
        post { listener.onStateChanged("Listening — doosra phone is app se connect kar sakta hai") }
    }

    fun connect(device: BluetoothDevice) {
        // The server stays open so an incoming connection can still win while the outgoing attempt
        // runs.
        stopThreads(keepServer = true)
        ConnectThread(device).also { it.start(); connectThread = it }
        post { listener.onStateChanged("Connecting to ${device.name ?: device.address}…") }
    }

    fun disconnect() {
        stopThreads(keepServer = false)
        post { listener.onDisconnected() }
        startServer() // doosre ko phir se connect karne do
    }

    /** groupId != null => group message, nahi to 1-to-1. */
    fun sendMessage(id: String, fromName: String, text: String, ts: Long, groupId: String? = null, destId: String? = null, groupName: String? = null): Boolean {
        val j = JSONObject().apply {
            put("type", "msg"); put("id", id); put("from", fromName); put("text", text); put("ts", ts)
            if (groupId != null) put("group", groupId)
            if (groupName != null) put("group_name", groupName)
            if (destId != null) put("dest", destId)
        }.toString()
        return writeLine(j)
    }

    /** dataBase64 me file ke bytes. */
    fun sendFile(id: String, fromName: String, kind: String, filename: String, dataBase64: String, ts: Long): Boolean {
        val j = JSONObject().apply {
            put("type", "file"); put("id", id); put("from", fromName)
            put("kind", kind); put("filename", filename); put("data", dataBase64); put("ts", ts)
        }.toString()
        return writeLine(j)
    }

    /** Peer ko apna app ID aur naam batao. */
    fun sendHello(): Boolean {
        val j = JSONObject().apply {
            put("type", "hello"); put("raltavo_id", myRaltavoId); put("name", myName)
        }.toString()
        return writeLine(j)
    }

    fun sendAck(id: String): Boolean {
        val j = JSONObject().apply { put("type", "ack"); put("id", id) }.toString()
        return writeLine(j)
    }

    private fun writeLine(line: String): Boolean {
        // With no live connection nothing is queued. The caller gets false and must resend.
        val t = connectedThread ?: return false
        return try {
            // Each frame ends with a newline because the reader splits on readLine.
            // JSONObject.toString escapes newlines inside text, so one message stays one line.
            // One writer at a time, so an ack from the reader thread never splits a message line.
            synchronized(t.out) {
                t.out.write((line + "\n").toByteArray(Charsets.UTF_8))
                t.out.flush(); true
            }
        } catch (_: IOException) { false }
    }

    // ----------------- internals -----------------

    private inner class AcceptThread : Thread() {
        /**
         * If listening fails this stays null, and run() exits on its first pass.
         */
        private val server: BluetoothServerSocket? = try {
            adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID)
        } catch (_: IOException) { null }

        override fun run() {
            while (true) {
                val socket = try {
                    server?.accept() ?: break
                } catch (_: IOException) { break }
                // Locking the service makes the isConnected check and the handover one step, so a
                // second incoming socket is closed while a peer is connected.
                synchronized(this@BluetoothChatService) {
                    if (isConnected) { try { socket.close() } catch (_: IOException) {} }
                    else onSocketConnected(socket, socket.remoteDevice)
                }
            }
        }
        fun cancel() { try { server?.close() } catch (_: IOException) {} }
    }

    private inner class ConnectThread(val device: BluetoothDevice) : Thread() {
        @Volatile private var cancelled = false
        private val socket: BluetoothSocket? = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        } catch (_: IOException) { null }

        override fun run() {
            // Discovery is cancelled because it slows RFCOMM connects. Failures here are ignored.
            try { adapter.cancelDiscovery() } catch (_: Exception) {}
            try {
                socket?.connect()
            } catch (_: IOException) {
                try { socket?.close() } catch (_: IOException) {}
                // A connect cancelled by a newer link or connect is no failure: that caller owns
                // the state now, so nothing is reported and the server is left as it is.
                if (cancelled) return
                post {
                    listener.onError("Connect fail: ${device.name ?: device.address} — pehle dono phones par Bluetooth ON aur Pair karein")
                    listener.onStateChanged("Not connected")
                }
                // A failed connect puts the phone back into listening mode.
                startServer()
                return
            }
            socket?.let {
                // connected socket ConnectedThread ko milta hai, isliye stopThreads ise band na kare
                if (connectThread === this) connectThread = null
                onSocketConnected(it, device)
            }
        }
        fun cancel() { cancelled = true; try { socket?.close() } catch (_: IOException) {} }
    }

    private fun onSocketConnected(socket: BluetoothSocket, device: BluetoothDevice) {
        // Stopping every thread, the server included, keeps this device to a single peer. When
        // called from AcceptThread, closing its server socket makes the next accept() throw, so
        // that loop ends.
        stopThreads(keepServer = false)
        peerAddress = device.address
        peerName = device.name ?: device.address
        connectedThread = ConnectedThread(socket).also { it.start() }
        isConnected = true
        post {
            listener.onConnected(peerName ?: device.address, device.address)
            listener.onStateChanged("Connected: ${peerName ?: device.address}")
        }
        // Connection banne ke baad apna identity announce karo (best-effort)
        try { sendHello() } catch (_: Exception) {}
    }

    private fun onSocketLost(lost: ConnectedThread) {
        // Both a read failure and disconnect() can lead here, so only the first call while
        // connected resets state and restarts listening, and only for the current link: an old
        // reader that ends after a newer link is up leaves that link alone.
        if (!isConnected || connectedThread !== lost) return
        isConnected = false
        peerAddress = null
        peerName = null
        connectedThread = null
        post { listener.onDisconnected() }
        startServer() // wapas listen par aa jao
    }

    private inner class ConnectedThread(private val sock: BluetoothSocket) : Thread() {
        val out: OutputStream = sock.outputStream
        private val reader = BufferedReader(InputStreamReader(sock.inputStream, Charsets.UTF_8))
        override fun run() {
            try {
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isBlank()) continue
                    // A line that is not valid JSON throws, which ends the read loop and drops the
                    // connection through onSocketLost.
                    val o = JSONObject(line)
                    // Unknown or missing types are ignored, and the connection stays up.
                    when (o.optString("type")) {
                        "msg" -> {
                            // A missing ts falls back to the receiver's clock. Optional fields
                            // stay null when the key is absent, which is not the same as present
                            // but empty.
                            val id = o.optString("id"); val from = o.optString("from"); val text = o.optString("text"); val ts = o.optLong("ts", System.currentTimeMillis()); val group = if (o.has("group")) o.optString("group") else null; val groupName = if (o.has("group_name")) o.optString("group_name") else null; val dest = if (o.has("dest")) o.optString("dest") else null
                            // agar message is device ke liye nahi hai (dest != mera RaltaVo ID),
                            // to use relay ke liye listener ko do; ACK mat bhejo.
                            if (dest != null && dest.isNotEmpty() && dest != myRaltavoId) {
                                // Relayed messages get no ack and always start with a TTL of 5.
                                post { listener.onRelayReceived(id, from, text, ts, dest, 5) }
                            } else {
                                // The ack is written on this reader thread before the listener is
                                // notified on the main thread.
                                sendAck(id)
                                post { listener.onMessageReceived(id, from, text, ts, group, dest, groupName) }
                            }
                        }
                        "file" -> {
                            val id = o.optString("id"); val from = o.optString("from")
                            val kind = o.optString("kind"); val filename = o.optString("filename")
                            val data = o.optString("data"); val ts = o.optLong("ts", System.currentTimeMillis())
                            sendAck(id)
                            post { listener.onFileReceived(id, from, kind, filename, data, ts) }
                        }
                        "ack" -> { val id = o.optString("id"); post { listener.onAckReceived(id) } }
                        "hello" -> { val raltavoId = o.optString("raltavo_id"); val name = o.optString("name"); post { listener.onHelloReceived(raltavoId, name) } }
                    }
                }
            } catch (_: Exception) {
                // connection toot gaya
            } finally {
                onSocketLost(this)
            }
        }
        fun cancel() { try { sock.close() } catch (_: IOException) {} }
    }

    private fun stopThreads(keepServer: Boolean) {
        connectThread?.cancel(); connectThread = null
        connectedThread?.cancel(); connectedThread = null; isConnected = false
        if (!keepServer) { acceptThread?.cancel(); acceptThread = null }
    }

    /**
     * All listener callbacks run on the main thread, never on the Bluetooth threads.
     */
    private fun post(block: () -> Unit): Boolean = main.post(block)
}
