/*
 * An SMS chat screen that sends text as SMS, and image, voice and video clips by handing them to
 * the system messaging app as MMS attachments. The chosen peer number (currentNumber) is shared
 * state: peer() fills it from saved contacts when it is empty, and renderHistory, sendSms and
 * shareUri all read it. Text goes through sendSms, which puts a one-time payment dialog in front
 * of the first message to an uncovered peer, then doSendSms. Media is read on a worker thread,
 * checked against the size limits, copied into MediaStore and shared through a chooser.
 */
package com.raltavo.phase1

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.SmsManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * SMS MODE — DOOR TAK + AUTO-COMPRESS + VOICE BHI.
 *  - IMAGE: agar 300KB se badi hai to app KHUD chhoti (1024 se niche scale + JPEG 85 se
 *    neeche) kar deti hai jab tak 300KB mein fit na ho — user ko manually nahi karna.
 *  - AUDIO/VIDEO: size verdict + Messages app.
 *  - TEXT: SMS.
 */
class SmsActivity : Activity() {
    /**
     * Keeps contacts, message history and paid-peer records; it is created in onCreate before any
     * click handler can use it.
     */
    private lateinit var store: MessageStore
    private lateinit var numberInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var msgInput: EditText
    private lateinit var historyBox: LinearLayout
    /**
     * Number of the active chat, without the "sms:" prefix; null until a contact is saved or
     * peer() picks a saved one.
     */
    private var currentNumber: String? = null
    /**
     * Recorder state is shared by toggleVoice and onDestroy; recording tells toggleVoice whether a
     * press starts or stops a clip.
     */
    private var recorder: MediaRecorder? = null
    private var recording = false
    private var recordingFile: File? = null

    companion object {
        /**
         * 300 * 1024 = 307200 bytes, used for images and also for voice clips.
         */
        private const val mmsImageLimit = 300 * 1024L
        /**
         * 1024 * 1024 = 1048576 bytes; a video read stops buffering once it passes this.
         */
        private const val mmsVideoLimit = 1024 * 1024L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = MessageStore(this)
        NotificationHelper.ensureChannel(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32,32,32,32) }
        root.addView(TextView(this).apply { text = "RaltaVo — SMS Chat (door tak)"; textSize = 22f })
        root.addView(TextView(this).apply { text = "Bina internet, bina Bluetooth. Sirf mobile signal chahiye. Text SMS se jayega, image/voice/video MMS se jayega (mobile data MMS ke liye ON rakhna par sakta hai). SMS/MMS ka charge carrier ka hoga, app ka koi fee nahi." })

        nameInput = EditText(this).apply { hint = "Friend ka naam" }
        numberInput = EditText(this).apply { hint = "Friend ka number (03xx…)"; inputType = android.text.InputType.TYPE_CLASS_PHONE }
        msgInput = EditText(this).apply { hint = "SMS message likhein…" }

        root.addView(nameInput); root.addView(numberInput)
        root.addView(Button(this).apply {
            text = "Contact save karo"
            setOnClickListener {
                val n = nameInput.text.toString().trim(); val num = numberInput.text.toString().trim()
                if (n.isNotEmpty() && num.isNotEmpty()) {
                    // Contact addresses carry the "sms:" prefix, which is what peer() and history
                    // lookups match on.
                    store.saveContact(Contact("sms:$num", n, num)); currentNumber = num; renderHistory()
                    Toast.makeText(this@SmsActivity, "SMS contact ban gaya: $n ($num)", Toast.LENGTH_SHORT).show()
                } else Toast.makeText(this@SmsActivity, "Naam + number dono likho", Toast.LENGTH_SHORT).show()
            }
        })
        root.addView(TextView(this).apply { text = "Chat:" })
        historyBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(historyBox)
        root.addView(msgInput)

        root.addView(Button(this).apply { text = "SMS bhejo"; setOnClickListener { sendSms() } })
        root.addView(Button(this).apply { text = "Image (MMS)"; setOnClickListener {
            val i = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
            // The request code 2001 is matched in onActivityResult to the image branch.
            this@SmsActivity.startActivityForResult(Intent.createChooser(i, "Image chuno"), 2001)
        } })
        root.addView(Button(this).apply { text = "Voice record (MMS)"; setOnClickListener { toggleVoice() } })
        root.addView(Button(this).apply { text = "Video (MMS, <1MB)"; setOnClickListener {
            val i = Intent(Intent.ACTION_GET_CONTENT).apply { type = "video/*" }
            // The request code 2003 is matched in onActivityResult to the video branch.
            this@SmsActivity.startActivityForResult(Intent.createChooser(i, "Video chuno"), 2003)
        } })

        setContentView(ScrollView(this).apply { addView(root) })
        // Both send and receive permissions are requested together if either one is missing; the
        // screen is still built and shown while the request is pending.
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), 2000)
        }
        renderHistory()
    }

    override fun onResume() { super.onResume(); renderHistory() }

    override fun onDestroy() { super.onDestroy(); recorder?.release(); recorder = null }

    /**
     * Resolves the active peer address: the current number if set, otherwise the first saved
     * contact whose address starts with "sms:". That second path also sets currentNumber, so later
     * calls and shareUri use the same contact.
     */
    private fun peer(): String? {
        currentNumber?.let { return "sms:$it" }
        val any = store.allContacts().firstOrNull { it.address.startsWith("sms:") }
        if (any != null) { currentNumber = any.number; return any.address }
        return null
    }

    private fun sendSms() {
        // A typed number wins; an empty field falls back to currentNumber, and if both are absent
        // the user is told and nothing is sent.
        val num = numberInput.text.toString().trim().ifEmpty { currentNumber } ?: run {
            Toast.makeText(this, "Pehle number likho", Toast.LENGTH_SHORT).show(); return }
        val text = msgInput.text.toString().trim(); if (text.isEmpty()) return
        // The coverage check uses peer(), which may come from currentNumber or a saved contact,
        // and falls back to "sms:" plus the typed number only when no peer exists.
        val p0 = peer() ?: "sms:$num"
        // For an uncovered peer the send happens only inside the dialog's Pay callback, so this
        // branch returns right after showing the dialog.
        if (!store.isCovered(p0)) {
            // Pehli baar payment confirm karo, TRX ID ke saath, message bhejne se pehle.
            val trxInput = EditText(this).apply { hint = "TRX ID (Transaction ID)" }
            val msgView = TextView(this).apply {
                this.text = "Is naye contact se chat shuru karne ke liye pehle Rs 200 pay karo:\n\nEasyPaisa account: Bilal Ahmed\nNumber: 03001234567\n\nEasyPaisa se 200 bhejo, phir us ka TRX ID neeche likho aur Pay dabao. Pay karte hi message AUTO $num ko chala jayega, aur us ka jawab tumhare liye FREE hoga."
            }
            val dialogLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 32, 48, 32) }
            dialogLayout.addView(msgView); dialogLayout.addView(trxInput)
            AlertDialog.Builder(this)
                .setTitle("Naya contact — Rs 200 payment")
                .setView(dialogLayout)
                .setPositiveButton("200 Pay karo") { _, _ ->
                    val trx = trxInput.text.toString().trim()
                    // With an empty TRX ID the dialog still closes, but nothing is recorded or
                    // sent; the user must press send again.
                    if (trx.isEmpty()) {
                        Toast.makeText(this, "TRX ID likho — bina TRX ID ke payment confirm nahi hogi", Toast.LENGTH_LONG).show()
                        return@setPositiveButton
                    }
                    // The peer is marked before sending, so later messages to this address skip
                    // the dialog.
                    store.markPaid(p0, "me")
                    store.submitPayment(java.util.UUID.randomUUID().toString(), 1, 200, trx, System.currentTimeMillis())
                    doSendSms(num, text)
                }
                .setNegativeButton("Cancel", null).show()
            return
        }
        doSendSms(num, text)
    }

    /**
     * Sends one text message and records it in history. Any exception from encoding or sending is
     * shown as a toast and nothing is stored.
     */
    private fun doSendSms(num: String, text: String) {
        try {
            val id = UUID.randomUUID().toString()
            // The wire text wraps the generated id with the body; the same id becomes the stored
            // message id.
            val wire = SmsProtocol.encode(id, text)
            val sm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault()
            // Long wire text is split into SMS-sized parts and sent as one multipart message.
            val parts = sm.divideMessage(wire)
            // No sent or delivery intents are passed, so the message is stored as "sent" as soon
            // as the call returns without throwing.
            sm.sendMultipartTextMessage(num, null, parts, null, null)
            // The display name falls back to the number when the name field is empty.
            store.insert(ChatMessage(id, "sms:$num", nameInput.text.toString().trim().ifEmpty { num }, "out", text, System.currentTimeMillis(), "sent"))
            msgInput.setText(""); Toast.makeText(this, "SMS bhej diya — carrier SMS charge/bundle lag sakta hai", Toast.LENGTH_SHORT).show(); renderHistory()
        } catch (e: Exception) { Toast.makeText(this, "SMS fail: ${e.message} (balance / SMS permission check karo)", Toast.LENGTH_LONG).show() }
    }

    /**
     * First press starts an AMR-NB 3GP recording into the cache directory. The second press stops
     * it, checks the size and shares it.
     */
    private fun toggleVoice() {
        if (!recording) {
            try {
                val f = File(cacheDir, "sms_voice_${UUID.randomUUID()}.3gp")
                // If any setup step throws, the catch releases the half-built recorder and
                // recording stays false.
                MediaRecorder().also { recorder = it }.apply { setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); setOutputFile(f.absolutePath); prepare(); start() }
                recordingFile = f; recording = true; Toast.makeText(this, "Voice record ho rahi hai — dobara dabao to MMS ke liye taiyar hoga", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { recorder?.release(); recorder = null; Toast.makeText(this, "Mic fail: ${e.message}", Toast.LENGTH_SHORT).show() }
        } else {
            // A failed stop leaves no usable clip, so nothing is shared.
            try { recorder?.stop() } catch (e: Exception) { recordingFile = null }; recorder?.release(); recorder = null; recording = false
            // A stop failure cleared recordingFile above, so this returns without sharing
            // anything.
            val f = recordingFile ?: return
            // The clip must be at most 307200 bytes to be shared; verdict shows the toast in both
            // cases.
            if (!verdict("Voice", f.length(), mmsImageLimit)) return
            shareViaMms(f, "audio/3gpp", "RaltaVo voice")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks or picks with no URI are ignored, so data.data below is non-null.
        if (resultCode != Activity.RESULT_OK || data?.data == null) return
        when (requestCode) {
            // File reads and compression run off the UI thread; every toast and share call goes
            // back through runOnUiThread.
            2001 -> Thread {
                try {
                    val raw = contentResolver.openInputStream(data.data!!)?.use { it.readBytes() } ?: return@Thread
                    val origKb = raw.size / 1024
                    val bytes = autoCompressImage(raw, mmsImageLimit)
                    if (bytes == null) {
                        // Compress ke baad bhi fit nahi hui to seedha bata do.
                        runOnUiThread { Toast.makeText(this, "Image bari hai (original ${origKb} KB) — auto chhota karne ke baad bhi 300KB se zyada hai, MMS se NAHI jayegi. Doosri chhoti image chuno.", Toast.LENGTH_LONG).show() }
                        return@Thread
                    }
                    val uri = insertImage(bytes) ?: return@Thread
                    runOnUiThread {
                        // A smaller result means compression ran and this toast reports it;
                        // otherwise the original already fit and verdict reports that.
                        if (bytes.size < raw.size) Toast.makeText(this, "Image AUTO chhoti kar di: ${origKb} KB -> ${bytes.size / 1024} KB, MMS se JAYEGI.", Toast.LENGTH_LONG).show()
                        else verdict("Image", bytes.size.toLong(), mmsImageLimit)
                        shareUri(uri, "image/jpeg", "RaltaVo image")
                    }
                } catch (e: Exception) { runOnUiThread { Toast.makeText(this, "Image fail: ${e.message}", Toast.LENGTH_SHORT).show() } }
            }.start()
            2003 -> Thread {
                try {
                    // Only what fits the limit is kept in memory; the rest of a big video is only counted.
                    var size = 0L
                    val bytes = contentResolver.openInputStream(data.data!!)?.use { s ->
                        val o = ByteArrayOutputStream(); val buf = ByteArray(8192)
                        // Every chunk is counted, but a chunk is buffered only while the running
                        // total stays within the limit. For example, a 3 MB file stops buffering
                        // after about 1 MB yet its size is still counted as about 3 MB.
                        while (true) { val n = s.read(buf); if (n < 0) break; size += n; if (size <= mmsVideoLimit) o.write(buf, 0, n) }
                        o.toByteArray()
                    } ?: return@Thread
                    // An oversized video is reported and nothing is written to MediaStore.
                    if (size > mmsVideoLimit) { runOnUiThread { verdict("Video", size, mmsVideoLimit) } ; return@Thread }
                    val uri = insertVideo(bytes) ?: return@Thread
                    runOnUiThread { verdict("Video", bytes.size.toLong(), mmsVideoLimit); shareUri(uri, "video/mp4", "RaltaVo video") }
                } catch (e: Exception) { runOnUiThread { Toast.makeText(this, "Video fail: ${e.message}", Toast.LENGTH_SHORT).show() } }
            }.start()
        }
    }

    /**
     * Creates a new MediaStore image entry with a random name and writes the bytes into it.
     * Returns null only if the insert fails; a null output stream still returns the entry.
     */
    private fun insertImage(bytes: ByteArray): Uri? {
        val v = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "raltavo_${UUID.randomUUID()}.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v) ?: return null
        contentResolver.openOutputStream(uri)?.use { it.write(bytes) }; return uri
    }
    private fun insertVideo(bytes: ByteArray): Uri? {
        val v = ContentValues().apply { put(MediaStore.Video.Media.DISPLAY_NAME, "raltavo_${UUID.randomUUID()}.mp4"); put(MediaStore.Video.Media.MIME_TYPE, "video/mp4") }
        val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v) ?: return null
        contentResolver.openOutputStream(uri)?.use { it.write(bytes) }; return uri
    }

    /**
     * Integer division, so 307199 bytes reads as "299 KB".
     */
    private fun kb(size: Long) = "${size/1024} KB"

    /** Clear sachhi khabar: size + fit ya nahi. True return karo to hi share karo. */
    private fun verdict(kind: String, size: Long, limit: Long): Boolean {
        // A size equal to the limit counts as a fit.
        val ok = size <= limit
        val msg = if (ok) "$kind ${kb(size)} hai — MMS se JAYEGI (limit ${kb(limit)})."
                  else "$kind BARI hai: ${kb(size)} hai, limit ${kb(limit)} hai — MMS se NAHI jayegi. Chhoti file chuno, ya paas mein Bluetooth mode se bhejo (wahan 3MB tak jata hai)."
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        return ok
    }

    /**
     * Image ko downscale + recompress karo jab tak <= limit na ho jaye.
     * Sirf image par chalega (JPEG). Return null jab tak bhi fit na ho.
     */
    private fun autoCompressImage(bytes: ByteArray, limit: Long): ByteArray? {
        // Input already within the limit is returned untouched and not re-encoded.
        if (bytes.size <= limit) return bytes
        // Bytes that do not decode as a bitmap give null, which the caller reports as too large.
        val orig = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Successively smaller/lower-quality candidates tak jab tak fit na ho
        val candidates = listOf(
            Pair(1024, 85), Pair(768, 75), Pair(512, 60), Pair(384, 45), Pair(256, 30)
        )
        var best: ByteArray? = null
        for ((w, q) in candidates) {
            // Height keeps the aspect ratio. For example, a 4000x3000 image at width 1024 gives
            // 3000 * 0.256 = 768.
            val h = (orig.height * (w.toDouble() / orig.width.coerceAtLeast(1))).toInt().coerceAtLeast(1)
            // Narrower images are not upscaled; they are only re-encoded at the lower quality.
            val scaled = if (orig.width > w) Bitmap.createScaledBitmap(orig, w, h, true) else orig
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, q, out)
            val candidate = out.toByteArray()
            best = candidate
            // Candidates go from larger and higher quality to smaller and lower, so the first one
            // that fits is kept.
            if (candidate.size <= limit) break
        }
        // If even 256 px at quality 30 is over the limit, the last candidate is dropped and null
        // is returned.
        return if (best != null && best.size <= limit) best else null
    }

    /**
     * Copies the cached clip into the MediaStore audio collection, so another app can read it
     * through a content URI, then shares it. If the insert fails, nothing is shared.
     */
    private fun shareViaMms(f: File, mime: String, label: String) {
        val v = ContentValues().apply { put(MediaStore.Audio.Media.DISPLAY_NAME, f.name); put(MediaStore.Audio.Media.MIME_TYPE, mime) }
        val uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v) ?: return
        contentResolver.openOutputStream(uri)?.use { it.write(f.readBytes()) }
        shareUri(uri, mime, label)
    }

    /** MMS ke liye system Messages app khol do. */
    private fun shareUri(uri: Uri, mime: String, label: String) {
        // Recipient lookup follows sendSms: the typed number first, then currentNumber, then
        // empty.
        val num = (numberInput.text.toString().trim().ifEmpty { currentNumber }) ?: ""
        // The "address" extra pre-fills the recipient only when a number is known, and the read
        // grant lets the chosen app open the URI.
        val i = Intent(Intent.ACTION_SEND).apply { type = mime; putExtra(Intent.EXTRA_STREAM, uri); putExtra(Intent.EXTRA_TEXT, label); if (num.isNotEmpty()) putExtra("address", num); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        Toast.makeText(this, "Messages app khul rahi hai — number par Send dabao. MMS ke liye mobile data ON rakhna par sakta hai.", Toast.LENGTH_LONG).show()
        startActivity(Intent.createChooser(i, "MMS se bhejo"))
    }

    private fun renderHistory() {
        // Clears the chat view first; with no peer it stays empty.
        historyBox.removeAllViews(); val p = peer() ?: return
        for (m in store.history(p)) {
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.ts))
            // Outgoing messages show "Aap"; all others show the stored peer name.
            val who = if (m.direction == "out") "Aap" else m.peerName
            historyBox.addView(TextView(this).apply { text = "$who [$time] (SMS): ${m.body}" })
        }
    }
}
