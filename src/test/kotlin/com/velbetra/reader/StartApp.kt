/*
 * After setup, idles the main looper for two seconds. Then it prints the toolbar title, whether
 * the latest dialog is showing, and the chapter text of each row RecyclerView has laid out, which
 * can be fewer than all chapters. The decor view is drawn into a bitmap of its laid-out size; the
 * native graphics mode makes that draw give real pixels.
 */
package com.velbetra.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start: launches MainActivity under Robolectric as the phone would, prints what the screen
 * shows and writes a picture of the window to target/start.png. Not a test; run it by name (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        println("Toolbar: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        println("Splash up: " + (ShadowDialog.getLatestDialog()?.isShowing == true))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        for (i in 0 until list.childCount) {
            println("Contents: " + list.getChildAt(i).findViewById<TextView>(R.id.chapterTextView).text)
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Resolves against the runner's working directory; if the target folder is missing,
        // opening the stream throws.
        val out = File(System.getProperty("user.dir"), "target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $out")
    }
}
