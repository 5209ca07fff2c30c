/*
 * Checks the first launch. With Bluetooth and permissions set up by startService, the activity
 * starts the listening service and binds to that same instance. It shows paired phones and the
 * pending count, and a phone dialling in gets linked and greeted. Without that setup, the activity
 * asks for its permissions, and after a denial it stops without starting the service.
 */
package com.raltavo.phase1

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J1: open the app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PerDeviceSockets::class])
class MainActivityTest {

    @Test fun opensStartsAndBindsTheListeningServiceAndShowsPairedAndPending() {
        val bilal = phone("AA:BB:CC:DD:EE:01", "Bilal")
        // One pending outgoing message stored before launch gives the pending count of 1 in the
        // status.
        MessageStore(app).insert(ChatMessage("m1", "AA:BB:CC:DD:EE:09", "X", "out", "hi", 1, "pending"))
        val svc = startService(bilal)
        val main = launch(MainActivity::class.java)

        // The activity starts the service itself, not just binds to it.
        assertEquals(RaltaVoService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        // The service runs in the foreground with its own notification.
        assertEquals("RaltaVo sun raha hai", shadowOf(shadowOf(svc).lastForegroundNotification).contentTitle)
        assertTrue(main.findViewById<TextView>(R.id.statusText).text.contains("1 pending message(s)"))
        assertTrue(main.window.decorView.texts().any { it == "Bilal  •  AA:BB:CC:DD:EE:01" })
        // the bound service listens: a phone that dials in is linked and greeted
        val socket = shadowOf(serverSocket(svc)).deviceConnected(bilal)
        // The app speaks first on a new link, so the first line read is its hello.
        assertEquals("hello", Peer(socket).read().getString("type"))
        waitFor { main.findViewById<TextView>(R.id.statusText).text.contains("Connected: Bilal") }
    }

    @Test fun withoutPermissionsAsksForThemAndADenialToasts() {
        // Built directly rather than through launch after startService, so no permissions are
        // granted and no binder is registered.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val req = shadowOf(main).lastRequestedPermission
        assertTrue(req.requestedPermissions.toList().containsAll(mainPermissions.toList()))
        // Every permission is denied; -1 is PackageManager.PERMISSION_DENIED.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { -1 })
        assertTrue(toast()!!.contains("Permissions"))
        // After the denial no service was started.
        assertEquals(null, shadowOf(main).nextStartedService)
    }
}
