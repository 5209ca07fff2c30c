/*
 * Starts the service, launches the activity, prints its status text, then renders the decor view
 * to a PNG; native graphics mode makes that render hold real pixels.
 */
package com.raltavo.phase1

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example (not part of the plain test run): Android's part only — permissions granted,
 * RaltaVoService created and bound — then the launcher MainActivity opens in Robolectric.
 * Prints the status line and writes the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test fun start() {
        startService(phone("AA:BB:CC:DD:EE:01", "Bilal"))
        val main = launch(MainActivity::class.java)
        println(main.findViewById<TextView>(R.id.statusText).text)
        val root = main.window.decorView
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // PNG ignores the quality value; the relative path resolves against the working directory,
        // which must already contain target.
        File("target/main-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/main-screen.png")
    }
}
