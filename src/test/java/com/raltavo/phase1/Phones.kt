/*
 * Shared Robolectric helpers for the test suite. A BluetoothDevice shadow records every outgoing
 * socket. A Peer plays the far phone over a socket's fake streams. Functions start the service,
 * launch screens, find views by text or hint, answer dialogs and pickers, and read toasts and
 * notifications. startService must run before a screen that binds to the service: it registers the
 * service's binder for bindService and resets the socket records. waitFor and Peer.read poll while
 * idling the main looper, so work that background threads post to the UI runs while a test waits.
 */
package com.raltavo.phase1

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Host side, as a phone does: each createRfcommSocketToServiceRecord gives a new socket; one to a [slow] phone is still connecting. */
@Implements(BluetoothDevice::class)
class PerDeviceSockets : ShadowBluetoothDevice() {
    /**
     * The device being shadowed, so each socket is recorded under its own address.
     */
    @RealObject lateinit var device: BluetoothDevice

    /**
     * Makes a new socket on every call, and a later socket to the same address replaces the
     * earlier one in made. For an address in slow, connect is set to block, so the dial stays in
     * progress.
     */
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also {
            if (device.address in slow) shadowOf(it).blockConnect()
            made[device.address] = it
        }

    /**
     * Static and shared by the app's threads and the test thread, hence concurrent collections;
     * startService clears both.
     */
    companion object { val made = ConcurrentHashMap<String, BluetoothSocket>(); val slow = ConcurrentHashMap.newKeySet<String>() }
}

/** The other phone, at the far end of a Bluetooth socket. */
class Peer(val socket: BluetoothSocket) {
    /**
     * sink holds what the app writes; feeder is what the app will read.
     */
    private val sink = shadowOf(socket).outputStreamSink
    private val feeder = shadowOf(socket).inputStreamFeeder

    fun send(vararg pairs: Pair<String, Any>) {
        // One JSON object per line. JSONObject escapes a newline inside a value, so the line break
        // stays the message boundary.
        val o = JSONObject(); pairs.forEach { (k, v) -> o.put(k, v) }
        // The flush makes the bytes visible to the app's reader.
        feeder.write((o.toString() + "\n").toByteArray()); feeder.flush()
    }

    /** The next line the app writes, read as the pipe fills, idling the main looper meanwhile. */
    fun read(): JSONObject {
        // Kept outside the poll, so bytes read in earlier rounds stay part of the same line.
        val line = StringBuilder()
        waitFor(20_000) {
            // Reads only what is available and returns at the newline, leaving later bytes for the
            // next read. Each byte becomes one char.
            while (sink.available() > 0) {
                val c = sink.read()
                if (c == '\n'.code) return@waitFor true
                line.append(c.toChar())
            }
            false
        }
        // On timeout waitFor throws first, so parsing only ever sees a complete line.
        return JSONObject(line.toString())
    }

    /**
     * Closing the feeder gives the app's reader end of stream, as when the far phone goes away.
     */
    fun hangUp() = feeder.close()
}

val app get() = RuntimeEnvironment.getApplication()
val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

/**
 * Runs everything queued on the main looper, such as posted UI updates and broadcast receivers.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
    // Polls cond, running the main looper and sleeping 5 ms between tries. Past the deadline,
    // check throws with the latest toast in the message.
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${toast()}" }
        idle(); Thread.sleep(5)
    }
    // A last idle runs whatever the final change posted.
    idle()
}

/**
 * Granted by startService and expected in the activity's permission request.
 */
val mainPermissions = arrayOf(
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS,
    Manifest.permission.RECORD_AUDIO
)

/** A phone in range, paired unless told otherwise. */
fun phone(address: String, name: String, bonded: Boolean = true): BluetoothDevice = adapter.getRemoteDevice(address).also {
    // An unbonded phone is still reachable by address but is not in the bonded set startService
    // passes on.
    shadowOf(it).setName(name); if (bonded) shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
}

/** Android's part of a start: Bluetooth on, permissions granted, the service created and bound. */
fun startService(vararg bonded: BluetoothDevice): RaltaVoService {
    // Reset, so sockets and slow marks from an earlier start are not seen by this one.
    PerDeviceSockets.made.clear(); PerDeviceSockets.slow.clear()
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setBondedDevices(bonded.toSet())
    shadowOf(app).grantPermissions(*mainPermissions)
    // setupService creates and starts the service. Registering its binder makes an activity's
    // bindService connect to this same instance.
    val svc = Robolectric.setupService(RaltaVoService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, RaltaVoService::class.java), svc.onBind(Intent()))
    return svc
}

/**
 * setup takes the activity through create, start and resume; the idle then runs what those posted.
 */
fun <T : Activity> launch(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get().also { idle() }

/** One of the app's own objects, as it holds it. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The app's listening socket, reached through its own objects. */
fun serverSocket(svc: RaltaVoService): BluetoothServerSocket {
    lateinit var server: Any
    // The accept thread appears once the service's chat starts listening, so this polls until the
    // thread exists and then reads its socket.
    waitFor { svc.field("chat")!!.field("acceptThread")?.let { server = it.field("server")!! } != null }
    return server as BluetoothServerSocket
}

/** The peer the app dialled to reach [address]. */
fun dialled(address: String): Peer { waitFor { PerDeviceSockets.made[address] != null }; return Peer(PerDeviceSockets.made.remove(address)!!) }

/**
 * Depth first, parent before children, root included.
 */
fun View.allViews(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).allViews() } else listOf(this)

fun View.texts(): List<String> = allViews().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * The first Button whose text contains the label, so a partial label works and the earliest match
 * in view order wins; throws if none matches.
 */
fun View.button(label: String): Button = allViews().filterIsInstance<Button>().first { it.text.toString().contains(label) }

/**
 * Idles after the click so the work it posted has run.
 */
fun Activity.tap(label: String) { window.decorView.button(label).performClick(); idle() }
fun Activity.texts() = window.decorView.texts()

/**
 * Matches the hint exactly; throws if no field has it.
 */
fun Activity.edit(hint: String): EditText =
    window.decorView.allViews().filterIsInstance<EditText>().first { it.hint == hint }

/** Answers the open payment dialog with a TRX ID and taps Pay. */
fun payDialog(trx: String) {
    // The most recently shown dialog; it must hold exactly one text field.
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    dialog.window!!.decorView.allViews().filterIsInstance<EditText>().single().setText(trx)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/** The picker behind [label] hands back a Uri whose content is [bytes], as a picked file. */
fun pick(screen: Activity, label: String, bytes: ByteArray) {
    // Tapping the label starts the picker for a result. The content behind the uri is registered
    // before the result is delivered.
    screen.tap(label)
    // The byte count in the uri keeps picks of different sizes apart.
    val uri = Uri.parse("content://picked/${bytes.size}")
    shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    val picker = shadowOf(screen).nextStartedActivityForResult.intent
    // An OK result whose data is the uri, as a picker returns it.
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * null when no toast has been shown.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * Only the messages channel, so notifications on other channels are not counted.
 */
fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    .filter { it.channelId == "raltavo_messages" }
