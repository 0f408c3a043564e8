/*
 * Starts the Python backend script in stubs/ on a free port, points the app's API and storage
 * settings at it, and opens MainActivity from its launcher intent under Robolectric on a 360x720dp
 * xxhdpi screen. Once the list has loaded, it prints each row's date and the colours of its
 * sub-audio buttons, or the empty-screen text, and then draws the window into target/screen.png.
 * The finally block destroys the script's process whether or not the steps before it succeed.
 */
package com.normevex.alertaudioapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the backend stand-in in stubs/, and the app opened on it as a launcher opens
 * it, under Robolectric. Not part of the test run: Maven runs it only when asked by -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class AppStart {

    @Test
    fun start() {
        // Binding port 0 makes the system pick a free port; the socket is closed at once so that
        // the script can bind that same port.
        val port = ServerSocket(0).use { it.localPort }
        // inheritIO sends the script's output to this test's console.
        val stub = ProcessBuilder("python3", "stubs/backend.py", "$port").inheritIO().start()
        try {
            // The script is ready once a TCP connection to its port succeeds; waitFor gives up
            // after 15 seconds.
            waitFor("the stand-in") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            // This test never touches Backend, whose init would set these same two properties to
            // its own port.
            System.setProperty("alertaudio.api_url", "http://127.0.0.1:$port/")
            System.setProperty("alertaudio.storage_url", "http://127.0.0.1:$port/")
            setOnline(true)

            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            val rows = rows(main)
            val empty = main.findViewById<TextView>(R.id.tvEmpty)
            if (empty.visibility == View.VISIBLE) println("Screen: ${empty.text}")
            rows.forEachIndexed { i, row ->
                val colours = (0 until row.llLangs.childCount).map {
                    "#%06X".format(row.llLangs.getChildAt(it).backgroundTintList!!.defaultColor and 0xFFFFFF)
                }
                println("Row ${i + 1}: ${row.tvDate.text}  sub-audios: ${colours.ifEmpty { listOf("none") }.joinToString(" ")}")
            }

            // The decor view is the whole window, so the saved picture includes the bars around
            // the list.
            val screen = main.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val png = File("target/screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to ${png.absolutePath}")
        } finally {
            stub.destroy()
        }
    }
}
