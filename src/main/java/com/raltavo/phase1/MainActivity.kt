/*
 * Runs the chat screen of a Bluetooth messenger. It requests runtime permissions, then starts and
 * binds RaltaVoService and registers itself as that service's UiListener, so connection, message,
 * file and ack events come back here as callbacks. Nearby phones come from the bonded list or from
 * discovery broadcasts and are shown as buttons; tapping one can also save a Contact in
 * MessageStore. Every outgoing text, image or voice message is stored as "pending" before any send
 * attempt and becomes "sent" only when the service reports success, so flushPending can retry it
 * on the next onConnected. currentPeerAddress decides which conversation renderHistory draws and
 * where sends go.
 */
package com.raltavo.phase1

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Implements RaltaVoService.UiListener; the service reaches these callbacks only after
 * onServiceConnected has set its uiListener.
 */
class MainActivity : Activity(), RaltaVoService.UiListener {

    private lateinit var adapter: BluetoothAdapter
    private lateinit var store: MessageStore
    /**
     * Lazy because getSharedPreferences needs the Activity's base context, which is attached only
     * after construction, so a plain field initializer would run too early.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("raltavo", MODE_PRIVATE) }

    private lateinit var statusText: TextView
    private lateinit var contactBox: LinearLayout
    private lateinit var contactNameInput: EditText
    private lateinit var contactNumberInput: EditText
    private lateinit var deviceBox: LinearLayout
    private lateinit var chatPeerText: TextView
    private lateinit var messagesBox: LinearLayout
    private lateinit var messagesScroll: ScrollView
    private lateinit var input: EditText

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each use goes through
     * ?. so taps made before binding do nothing.
     */
    private var boundService: RaltaVoService? = null
    /**
     * MAC address of the peer whose chat is open; null until a contact or device is tapped,
     * "last_peer" is restored, or onConnected reports a link.
     */
    private var currentPeerAddress: String? = null
    /**
     * Holds bonded devices plus discovered ones, kept unique by address; showPaired clears and
     * refills it.
     */
    private val devices = mutableListOf<BluetoothDevice>()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast works only for an in-process binding where the service returns its
            // LocalBinder.
            boundService = (binder as RaltaVoService.LocalBinder).getService()
            boundService?.uiListener = this@MainActivity
            statusText.text =
                "Status: RaltaVo background mein sun raha hai — contact par tap karo, link khud ban jayega"
            // When messages are waiting, this second status text replaces the one set just above.
            val pending = store.pending()
            if (pending.isNotEmpty()) {
                statusText.text = "Status: ${pending.size} pending message(s) — contact range mein aate hi bhej diye jayenge"
            }
            // Pick chat view up from where it left off, if any.
            prefs.getString("last_peer", null)?.let {
                currentPeerAddress = it
                renderHistory(it)
            }
            renderContacts()
            // Auto-connect to whichever saved contact is in range right now.
            boundService?.autoConnectSavedContacts()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is dropped here; a later bind delivers a fresh
            // onServiceConnected.
            boundService = null
        }
    }

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action == BluetoothDevice.ACTION_FOUND) {
                // API 33 and above use the typed getParcelableExtra; older releases only have the
                // deprecated untyped one.
                val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                else
                    @Suppress("DEPRECATION") intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // ACTION_FOUND can repeat for the same phone, so a device already listed is
                // ignored; each new one redraws the whole list.
                if (d != null && devices.none { it.address == d.address }) {
                    devices.add(d)
                    renderDevices()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Falls back to the older static adapter lookup when BluetoothManager gives no adapter.
        adapter = getSystemService(BluetoothManager::class.java)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()
        store = MessageStore(this)
        // Creates the notification channel before the service can be started, so anything it posts
        // has a channel.
        NotificationHelper.ensureChannel(this)

        // The views are looked up before startRaltaVo runs, because serviceConnection's callbacks
        // write to statusText and the list views.
        statusText = findViewById(R.id.statusText)
        contactBox = findViewById(R.id.contactBox)
        contactNameInput = findViewById(R.id.contactNameInput)
        contactNumberInput = findViewById(R.id.contactNumberInput)
        deviceBox = findViewById(R.id.deviceBox)
        chatPeerText = findViewById(R.id.chatPeerText)
        messagesBox = findViewById(R.id.messagesBox)
        messagesScroll = findViewById(R.id.messagesScroll)
        input = findViewById(R.id.messageInput)

        findViewById<Button>(R.id.btnScan).setOnClickListener { startScan() }
        findViewById<Button>(R.id.btnPaired).setOnClickListener { showPaired() }
        findViewById<Button>(R.id.btnDisconnect).setOnClickListener {
            boundService?.disconnect()
            statusText.text = "Status: Disconnected. Contact par dobara tap karo, link khud ban jayega."
        }
        // Manual re-link button. Try the last peer first, then fall back to
        // sweeping every saved contact.
        findViewById<Button>(R.id.btnReconnect).setOnClickListener {
            // The open chat wins over the remembered "last_peer"; if neither yields a device,
            // every saved contact is tried.
            val target = currentPeerAddress ?: prefs.getString("last_peer", null)
            val dev = target?.let { boundService?.getRemoteDevice(it) }
            if (dev != null) {
                boundService?.connect(dev)
            } else {
                boundService?.autoConnectSavedContacts()
            }
        }
        findViewById<Button>(R.id.btnSend).setOnClickListener { sendCurrent() }
        findViewById<Button>(R.id.btnImage).setOnClickListener { pickImage() }
        findViewById<Button>(R.id.btnVoice).setOnClickListener { toggleVoice() }
        findViewById<Button>(R.id.btnAccount).setOnClickListener { startActivity(Intent(this, AccountActivity::class.java)) }
        findViewById<Button>(R.id.btnGroups).setOnClickListener { startActivity(Intent(this, GroupActivity::class.java)) }
        findViewById<Button>(R.id.btnPackages).setOnClickListener { startActivity(Intent(this, PaymentActivity::class.java)) }
        findViewById<Button>(R.id.btnAdmin).setOnClickListener { startActivity(Intent(this, AdminActivity::class.java)) }
        findViewById<Button>(R.id.btnSms).setOnClickListener { startActivity(Intent(this, SmsActivity::class.java)) }

        // RECORD_AUDIO is part of the required set, so a denied mic permission also keeps
        // startRaltaVo from running.
        if (!hasPermissions()) {
            // Request code 1001; onRequestPermissionsResult re-checks the whole set instead of
            // reading the results array.
            requestPermissions(neededPermissions(), 1001)
        } else {
            startRaltaVo()
        }
        // Registered whether or not permissions were granted; it only fills the device list.
        registerReceiver(discoveryReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each teardown step has its own try, so an unregister or unbind that throws, for example
        // unbindService when binding never happened because permissions were denied, does not skip
        // the rest.
        try { unregisterReceiver(discoveryReceiver) } catch (_: Exception) {}
        try { unbindService(serviceConnection) } catch (_: Exception) {}
        try { adapter.cancelDiscovery() } catch (_: Exception) {}
        player?.release()
        // A recording still running lets go of the mic here.
        recorder?.release(); recorder = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only request code 1003, the image chooser started by pickImage, is acted on; other
        // results such as the 1002 Bluetooth-enable request pass through.
        if (requestCode == 1003 && resultCode == RESULT_OK && uri != null) sendPickedImage(uri)
    }

    /**
     * Builds the set by API level; on API 34 it returns SCAN, CONNECT, ADVERTISE,
     * POST_NOTIFICATIONS and RECORD_AUDIO (five), and on API 30 only ACCESS_FINE_LOCATION and
     * RECORD_AUDIO.
     */
    private fun neededPermissions(): Array<String> {
        val perms = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
            perms.add(Manifest.permission.BLUETOOTH_ADVERTISE)
        } else {
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        perms.add(Manifest.permission.RECORD_AUDIO) // for voice messages
        return perms.toTypedArray()
    }

    /**
     * True only when every entry is granted; a single denial, the mic included, counts as not
     * ready.
     */
    private fun hasPermissions(): Boolean =
        neededPermissions().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // Ignores which permissions changed and goes by the full re-check.
        if (hasPermissions()) startRaltaVo() else Toast.makeText(this, "Permissions ke baghair RaltaVo connect nahi kar sakta.", Toast.LENGTH_LONG).show()
    }

    private fun startRaltaVo() {
        // The enable dialog is asynchronous; the service is started straight away without waiting
        // for the user's answer.
        if (!adapter.isEnabled) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1002)
        }
        RaltaVoService.start(this)
        // bindService answers later through serviceConnection, which is where boundService and the
        // listener get set.
        bindService(Intent(this, RaltaVoService::class.java), serviceConnection, BIND_AUTO_CREATE)
        showPaired()
    }

    private fun startScan() {
        if (!hasPermissions()) { requestPermissions(neededPermissions(), 1001); return }
        if (!adapter.isEnabled) { Toast.makeText(this, "Pehle Bluetooth ON karein", Toast.LENGTH_SHORT).show(); return }
        // Starts over from the bonded devices, so discovery results are appended after them.
        devices.clear(); showPaired()
        // A running discovery is cancelled first, so startDiscovery begins a fresh scan.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        val started = adapter.startDiscovery()
        statusText.text = if (started) "Status: Paas ke RaltaVo phones dhoond raha hai…" else "Status: Scan start nahi hua"
    }

    private fun showPaired() {
        devices.clear()
        // Reading bonded devices can throw SecurityException when the Bluetooth permission is
        // missing; the list then stays empty.
        try { devices.addAll(adapter.bondedDevices) } catch (_: SecurityException) {}
        renderDevices()
    }

    private fun renderDevices() {
        deviceBox.removeAllViews()
        if (devices.isEmpty()) {
            deviceBox.addView(TextView(this).apply { text = "Koi phone nahi mila. Scan dabayein — doosre phone par bhi RaltaVo khula ho aur paas ho." })
            return
        }
        devices.forEach { d ->
            deviceBox.addView(Button(this).apply {
                // A saved contact shows its phone number next to the label; an unsaved device
                // shows its MAC address instead.
                val saved = store.getContact(d.address)
                val label = store.displayName(d.address, d.name ?: "Unknown")
                text = if (saved != null) "$label  •  ${saved.number}" else "$label  •  ${d.address}"
                setOnClickListener {
                    // If contact form filled, save it
                    val cName = contactNameInput.text.toString().trim()
                    val cNumber = contactNumberInput.text.toString().trim()
                    // Both fields must be non-blank to save a contact; otherwise the tap only
                    // connects. Either way connectTo runs afterwards.
                    if (cName.isNotEmpty() && cNumber.isNotEmpty()) {
                        store.saveContact(Contact(d.address, cName, cNumber))
                        contactNameInput.setText("")
                        contactNumberInput.setText("")
                        renderContacts()
                        Toast.makeText(this@MainActivity, "Contact ban gaya: $cName ($cNumber)", Toast.LENGTH_SHORT).show()
                    }
                    connectTo(d)
                }
            })
        }
        // Redraws contacts too, so a contact saved from a device button appears at once.
        renderContacts()
    }

    private fun renderContacts() {
        contactBox.removeAllViews()
        val contacts = store.allContacts()
        if (contacts.isEmpty()) {
            contactBox.addView(TextView(this).apply { text = "Abhi koi contact nahi. Naam + number likho, phir us ka phone tap karo." })
            return
        }
        contacts.forEach { c ->
            contactBox.addView(Button(this).apply {
                text = "${c.name}  •  ${c.number}  •  Tap to chat"
                setOnClickListener {
                    currentPeerAddress = c.address
                    chatPeerText.text = "Chat: ${c.name}"
                    renderHistory(c.address)
                    // Connect straight away without needing a fresh scan —
                    // we already know who this contact is.
                    val dev = boundService?.getRemoteDevice(c.address)
                    if (dev != null) {
                        boundService?.connect(dev)
                    } else {
                        statusText.text = "Status: ${c.name} range mein nahi — paas aate hi link ban jayega"
                    }
                }
            })
        }
    }

    private fun connectTo(device: BluetoothDevice) {
        currentPeerAddress = device.address
        // Any running discovery is stopped before the service is asked to connect.
        try { adapter.cancelDiscovery() } catch (_: Exception) {}
        boundService?.connect(device)
        chatPeerText.text = "Chat: ${store.displayName(device.address, device.name ?: device.address)}"
        renderHistory(device.address)
    }

    private fun sendCurrent() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        val peer = currentPeerAddress
        if (peer == null) { Toast.makeText(this, "Pehle koi contact tap karo", Toast.LENGTH_SHORT).show(); return }

        // "last_peer_name" defaults to the peer address, so displayName always receives a non-null
        // second argument.
        val peerName = prefs.getString("last_peer_name", peer) ?: peer
        val display = store.displayName(peer, peerName)
        val msg = ChatMessage(
            UUID.randomUUID().toString(),
            peer,
            display,
            "out",
            text,
            System.currentTimeMillis(),
            "pending"
        )
        // The row is stored as pending first, so the text survives when the service is unbound or
        // unlinked and flushPending can send it later.
        store.insert(msg)
        input.setText("")

        val svc = boundService
        if (svc != null && svc.isConnected) {
            // The local adapter name, or "RaltaVo" when it is null, goes out as the sender name
            // together with the stored id and timestamp.
            val ok = svc.sendMessage(msg.id, adapter.name ?: "RaltaVo", text, msg.ts)
            store.updateStatus(msg.id, if (ok) "sent" else "pending")
        }
        renderHistory(peer)
    }

    private fun pickImage() {
        if (currentPeerAddress == null) { Toast.makeText(this, "Pehle koi contact tap karo", Toast.LENGTH_SHORT).show(); return }
        startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }, "Image chuno"), 1003)
    }

    private fun sendPickedImage(uri: Uri) {
        // The peer is read before the thread starts, so switching chats while the file loads does
        // not change the recipient.
        val peer = currentPeerAddress ?: return
        Thread {
            try {
                val stream = contentResolver.openInputStream(uri) ?: return@Thread
                val bytes = stream.use { it.readBytes() }
                // The limit is 3 * 1024 * 1024 = 3,145,728 bytes, checked only after the whole
                // image has been read into memory.
                if (bytes.size > 3 * 1024 * 1024) {
                    runOnUiThread { Toast.makeText(this, "Image 3MB se bari hai", Toast.LENGTH_SHORT).show() }
                    return@Thread
                }
                // Runs on this worker thread; sendFileMessage posts its own UI updates through
                // runOnUiThread.
                sendFileMessage(peer, "image", "image.jpg", bytes)
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "Image fail: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * Recorder state for toggleVoice: recording chooses between start and stop, and recordingFile
     * is the clip to send, or null when it cannot be used.
     */
    private var recorder: MediaRecorder? = null
    private var recording = false
    private var recordingFile: File? = null

    private fun toggleVoice() {
        if (currentPeerAddress == null) { Toast.makeText(this, "Pehle koi contact tap karo", Toast.LENGTH_SHORT).show(); return }
        if (!recording) {
            // start
            try {
                // Each recording gets a uniquely named file in cacheDir, so clips never overwrite
                // each other.
                val f = File(cacheDir, "voice_${UUID.randomUUID()}.3gp")
                recordingFile = f
                // The recorder is stored before it is configured, so the catch block below can
                // release a half-prepared instance.
                MediaRecorder().also { recorder = it }.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                    setOutputFile(f.absolutePath)
                    // MediaRecorder needs source, output format, encoder and output file set in
                    // this order before prepare and start.
                    prepare(); start()
                }
                recording = true
                Toast.makeText(this, "Voice record ho rahi hai — dobara dabao to bhej dunga", Toast.LENGTH_SHORT).show()
                findViewById<Button>(R.id.btnVoice).text = "Stop + Send"
            } catch (e: Exception) {
                // recording stays false, so the next tap starts a fresh attempt.
                recorder?.release(); recorder = null
                Toast.makeText(this, "Mic fail: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            // stop + send
            // A failed stop leaves no usable clip, so nothing is sent.
            try { recorder?.stop() } catch (_: Exception) { recordingFile = null }
            // Released on every stop, successful or not, so the mic is never held between
            // recordings.
            recorder?.release(); recorder = null
            recording = false
            findViewById<Button>(R.id.btnVoice).text = "Voice"
            // A null file here means stop failed, and nothing is sent.
            val f = recordingFile ?: return
            val peer = currentPeerAddress ?: return
            Thread {
                // The clip is read on a worker thread; the same 3,145,728-byte limit as for images
                // applies.
                val bytes = f.readBytes()
                if (bytes.size > 3 * 1024 * 1024) {
                    runOnUiThread { Toast.makeText(this, "Voice 3MB se bari hai", Toast.LENGTH_SHORT).show() }
                    return@Thread
                }
                sendFileMessage(peer, "voice", "voice.3gp", bytes)
            }.start()
        }
    }

    /**
     * Called from the image and voice worker threads; the store write and send run here, while
     * view changes go through runOnUiThread.
     */
    internal fun sendFileMessage(peer: String, kind: String, filename: String, bytes: ByteArray) {
        val peerName = store.displayName(peer, prefs.getString("last_peer_name", peer) ?: peer)
        val msgId = UUID.randomUUID().toString()
        // Save the file to our own app storage so sender can see it later too
        val savedDir = File(filesDir, "sent").apply { mkdirs() }
        val localFile = File(savedDir, "${msgId}_${filename}")
        localFile.writeBytes(bytes)
        // Record message with "FILE|<kind>|<path>|<name>" as body, so history can render it
        val body = "FILE|$kind|${localFile.absolutePath}|$filename"
        store.insert(ChatMessage(msgId, peer, peerName, "out", body, System.currentTimeMillis(), "pending"))
        runOnUiThread { renderHistory(peer) }

        val svc = boundService
        if (svc != null && svc.isConnected) {
            // NO_WRAP gives one line of Base64, about 4/3 of the raw size, so a 3,145,728-byte
            // file becomes 4,194,304 characters.
            val ok = svc.sendFile(msgId, adapter.name ?: "RaltaVo", kind, filename,
                android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP),
                System.currentTimeMillis())
            store.updateStatus(msgId, if (ok) "sent" else "pending")
            runOnUiThread { renderHistory(peer) }
        }
    }

    /**
     * Resends the open peer's pending rows in store order; text goes through sendMessage, files
     * are re-read from their saved path and re-encoded.
     */
    private fun flushPending() {
        val peer = currentPeerAddress ?: return
        val svc = boundService ?: return
        for (m in store.pending(peer)) {
            val ok = if (m.body.startsWith("FILE|")) {
                val parts = m.body.split("|")
                // A malformed FILE body is skipped and stays pending without stopping the loop.
                if (parts.size < 4) continue
                val f = File(parts[2])
                // A file missing from disk counts as a failed send, which ends the loop below.
                if (f.exists()) svc.sendFile(m.id, adapter.name ?: "RaltaVo", parts[1], parts[3],
                    android.util.Base64.encodeToString(f.readBytes(), android.util.Base64.NO_WRAP), m.ts)
                else false
            } else {
                svc.sendMessage(m.id, adapter.name ?: "RaltaVo", m.body, m.ts)
            }
            // Stops at the first failure, so later messages stay pending rather than being sent
            // past an earlier unsent one.
            if (ok) store.updateStatus(m.id, "sent") else break
        }
        renderHistory(peer)
    }

    /**
     * One shared player: each voice button releases the previous instance first, and onDestroy
     * releases the last one.
     */
    private var player: android.media.MediaPlayer? = null

    /**
     * Clears and rebuilds the whole message list from the store on every call.
     */
    private fun renderHistory(peerAddress: String) {
        messagesBox.removeAllViews()
        val rows = store.history(peerAddress)
        rows.forEach { m ->
            if (m.body.startsWith("FILE|")) {
                val parts = m.body.split("|")
                // A FILE body with fewer than four parts falls through and is shown as plain text.
                if (parts.size >= 4) {
                    val kind = parts[1]; val path = parts[2]; val name = parts[3]
                    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.ts))
                    // File rows show no delivery mark, unlike text rows.
                    val header = if (m.direction == "out") "Aap [$time]" else "${m.peerName} [$time]"
                    // Any kind other than "image" gets the voice play button.
                    when (kind) {
                        "image" -> {
                            messagesBox.addView(TextView(this).apply { text = "$header: Image — $name" })
                            messagesBox.addView(ImageView(this).apply {
                                try {
                                    // decodeFile returns null for a missing or unreadable file,
                                    // leaving an empty ImageView.
                                    val bmp = android.graphics.BitmapFactory.decodeFile(path)
                                    if (bmp != null) setImageBitmap(bmp)
                                } catch (_: Exception) {}
                                // adjustViewBounds with maxHeight 600 px scales tall images down
                                // while keeping their aspect ratio.
                                adjustViewBounds = true; maxHeight = 600
                            })
                        }
                        else -> {
                            messagesBox.addView(Button(this).apply {
                                text = "$header: Voice suno"
                                setOnClickListener {
                                    try {
                                        player?.release()
                                        player = android.media.MediaPlayer().apply {
                                            setDataSource(path); prepare(); start()
                                        }
                                    } catch (e: Exception) {
                                        Toast.makeText(this@MainActivity, "Voice play fail: ${e.message}", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        }
                    }
                    // Acts as continue: moves on to the next row without adding the text view
                    // below.
                    return@forEach
                }
            }
            val tv = TextView(this)
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.ts))
            // "pending" gets a note, "sent" one tick and "acked" two; any other status shows no
            // mark.
            val mark = when (m.status) {
                "pending" -> " (pending — not sent yet)"
                "sent" -> " ✓"
                "acked" -> " ✓✓"
                else -> ""
            }
            val who = if (m.direction == "out") "Aap [$time]$mark" else "${m.peerName} [$time]"
            tv.text = "$who:\n${m.body}"
            // Own messages are aligned to the end and the peer's to the start.
            tv.gravity = if (m.direction == "out") Gravity.END else Gravity.START
            tv.setPadding(24, 12, 24, 12)
            messagesBox.addView(tv)
        }
        // Posted so the scroll runs after the new views have been laid out; otherwise it would
        // stop short of the last message.
        messagesScroll.post { messagesScroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    // --- UiListener ---
    override fun onStateChanged(state: String) { statusText.text = "Status: $state" }
    /**
     * An auto-link switches the open chat to the connected device and then flushes its pending
     * messages, which also redraws the history.
     */
    override fun onConnected(deviceName: String, deviceAddress: String) {
        currentPeerAddress = deviceAddress
        chatPeerText.text = "Chat: $deviceName"
        Toast.makeText(this, "Connected (auto): $deviceName", Toast.LENGTH_SHORT).show()
        flushPending()
    }
    override fun onDisconnected() {
        statusText.text = "Status: Disconnected — contact range mein aate hi dobara link ban jayega"
    }
    override fun onMessageReceived(id: String, fromName: String, text: String, ts: Long, groupId: String?, groupName: String?) {
        // Only the open conversation is redrawn; a message from another peer is stored but not
        // shown until that chat is opened.
        currentPeerAddress?.let { renderHistory(it) }
    }
    override fun onFileReceived(id: String, fromName: String, kind: String, path: String, filename: String, ts: Long) {
        currentPeerAddress?.let { renderHistory(it) }
    }
    /**
     * The redraw picks up the "acked" status, which shows as two ticks.
     */
    override fun onAckReceived(id: String) {
        currentPeerAddress?.let { renderHistory(it) }
    }
    override fun onError(message: String) { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
}
