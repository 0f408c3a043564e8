/*
 * Sets up a screen whose action bar has a title and a back arrow, and fills one text view with the
 * whole raw resource conditions, read as UTF-8 text. Tapping up closes the screen.
 */
package com.normevex.alertaudioapp

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        supportActionBar?.apply {
            title = "À propos"
            setDisplayHomeAsUpEnabled(true)
            elevation = 4f
        }

        val tvContent = findViewById<TextView>(R.id.tvContent)
        val input = resources.openRawResource(R.raw.conditions)
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
        // use closes the reader, and with it the raw stream, even if readText throws.
        tvContent.text = reader.use { it.readText() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        // Returning true marks the up navigation as handled.
        return true
    }
}
