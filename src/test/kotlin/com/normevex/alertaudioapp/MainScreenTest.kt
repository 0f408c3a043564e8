/*
 * Covers the main screen when offline, where the list is built from the folders found in the app's
 * music directory. folder() writes those folders with real WebM files, and countListeners() puts
 * in a delegating ExoPlayer that records the listeners the app adds and removes. The tests drive
 * the row buttons, the home and WhatsApp buttons and sharing, and check the visible state, the
 * toasts, the intents sent and which file the shared player holds.
 */
package com.normevex.alertaudioapp

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.net.toUri
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.normevex.alertaudioapp.utils.AudioUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * With no network, every list below comes only from the folders that each test writes.
     */
    @Before
    fun offline() = setOnline(false)

    @After
    fun releasePlayer() {
        AudioUtils.getPlayer()?.release()
        AudioUtils.setPlayer(null)
    }

    /** A folder as a sync leaves it: the main audio and the given sous-audios, real WebM files. */
    private fun folder(date: String, langue: String, vararg sous: String) = File(music, "${date}_$langue").apply {
        // The audio file takes the folder's langue, as in audio_fr.webm, and each sous-audio is
        // named sous_audio_<langue>.webm.
        mkdirs()
        File("stubs/media/fr.webm").copyTo(File(this, "audio_$langue.webm"))
        sous.forEach { File("stubs/media/wolof.webm").copyTo(File(this, "sous_audio_$it.webm")) }
    }

    /** Counts the listeners that the app keeps on its player. */
    private val listeners = mutableSetOf<Player.Listener>()

    /**
     * countListeners() must run before launchMain, so that the app uses this wrapped player;
     * playPauseAndStopTheMainAudio then expects one listener after play, pause and play again.
     */
    private fun countListeners() = ExoPlayer.Builder(app).build().let { real ->
        AudioUtils.setPlayer(object : ExoPlayer by real {
            override fun addListener(listener: Player.Listener) = real.addListener(listener).also { listeners += listener }
            override fun removeListener(listener: Player.Listener) = real.removeListener(listener).also { listeners -= listener }
        })
    }

    private fun playing(file: File) = AudioUtils.isCurrentFile(file) && AudioUtils.getPlayer()!!.playWhenReady

    @Test
    @Config(qualifiers = "h1000dp") // room for the three rows
    fun offlineListReadsFoldersThroughMetaJsonAndItsFallback() {
        // This folder's meta.json gives the wolof sous-audio its colour, #E53935, which its button
        // tint must match.
        File(folder(daysAgo(1), "fr", "wolof"), "meta.json").writeText(
            """{"id":1,"langue_principale":"fr","sous_audios":[{"id":11,"audio_principal_id":1,
            "langue_locale":"wolof","couleur":"#E53935","fichier_sous_audio":"x/sous_audio_wolof.webm"}]}"""
        )
        // A folder with no meta.json still gets a row, and its sous-audio button takes the grey
        // #CCCCCC.
        folder(daysAgo(2), "en", "peul")
        // A folder with no audio file in it gets no row; this date is missing from the expected
        // list.
        File(music, "${daysAgo(3)}_de").mkdirs()
        // The meta.json here is cut off midway, and the row falls back to the same grey as a
        // folder with no meta.json.
        File(folder(daysAgo(4), "es", "wolof"), "meta.json").writeText("""{"id":4,"sous_audios":[""")

        // Dates in yyyy-MM-dd order the same way as text and as dates, so the reversed sort puts
        // the newest row first.
        val rows = rows(launchMain()).sortedBy { it.tvDate.text.toString() }.reversed()
        assertEquals(listOf(daysAgo(1), daysAgo(2), daysAgo(4)), rows.map { it.tvDate.text.toString() })
        val tints = rows.map { it.llLangs.getChildAt(0).backgroundTintList!!.defaultColor }
        assertEquals(listOf(Color.parseColor("#E53935"), Color.parseColor("#CCCCCC"), Color.parseColor("#CCCCCC")), tints)
    }

    @Test
    fun homeShowsToastAndReloadsTheList() {
        val main = launchMain()
        // The folder is written after launch, so only the reload started by the home button can
        // show it.
        assertEquals(0, rows(main).size)
        folder(daysAgo(1), "fr")
        main.findViewById<View>(R.id.btnHome).performClick()
        assertEquals("Actualisation...", ShadowToast.getTextOfLatestToast())
        waitFor("the new row") { main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 1 }
    }

    @Test
    fun whatsappOpensTheChatOrSaysItIsNotInstalled() {
        val main = launchMain()
        // On the first click, Robolectric starts the intent without resolving it, so the intent
        // can be checked directly.
        main.findViewById<View>(R.id.btnWhatsapp).performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals(Uri.parse("https://wa.me/00000000000"), chat.data)
        assertEquals("com.whatsapp", chat.`package`)

        // Once activities are checked, the intent has no installed app to handle it and does not
        // start, and the app shows its toast instead.
        shadowOf(app as android.app.Application).checkActivities(true)
        main.findViewById<View>(R.id.btnWhatsapp).performClick()
        assertEquals("WhatsApp n'est pas installé", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playPauseAndStopTheMainAudio() {
        countListeners()
        val dir = folder(daysAgo(1), "fr")
        val row = rows(launchMain()).single()
        // Playing hides Play and shows Pause and Stop, and the status text ends with the playing
        // label.
        row.btnPlay.performClick()
        assertTrue(playing(File(dir, "audio_fr.webm")))
        assertTrue(row.tvStatus.text.endsWith("Lecture en cours"))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), listOf(row.btnPlay, row.btnPause, row.btnStop).map { it.visibility })

        row.btnPause.performClick()
        assertEquals(false, AudioUtils.getPlayer()!!.playWhenReady)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(row.btnPlay, row.btnPause).map { it.visibility })
        row.btnPlay.performClick()
        assertTrue(playing(File(dir, "audio_fr.webm")))
        // After play, pause and play again, one listener is registered, so resuming does not add a
        // second one.
        assertEquals(1, listeners.size)

        row.btnStop.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            listOf(row.btnPlay, row.btnPause, row.btnStop, row.tvStatus).map { it.visibility })

        // With the file deleted, Play shows a toast in place of playing anything.
        File(dir, "audio_fr.webm").delete()
        row.btnPlay.performClick()
        assertEquals("Fichier introuvable localement", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subAudioButtonIsTintedAndPlaysItsFile() {
        val dir = folder(daysAgo(1), "fr", "wolof")
        val button = rows(launchMain()).single().llLangs.getChildAt(0)
        // The folder has no meta.json, so the button has the grey fallback tint.
        assertEquals(Color.parseColor("#CCCCCC"), button.backgroundTintList!!.defaultColor)
        button.performClick()
        assertTrue(playing(File(dir, "sous_audio_wolof.webm")))
    }

    @Test
    fun playOnARowPlaysItsOwnMainAudioAfterAnotherRowsSubAudio() {
        folder(daysAgo(1), "fr", "wolof")
        val other = folder(daysAgo(2), "en")
        // The ascending sort puts the older "en" folder in rows[0] and the "fr" folder with the
        // wolof sous-audio in rows[1].
        val rows = rows(launchMain()).sortedBy { it.tvDate.text.toString() }
        rows[1].llLangs.getChildAt(0).performClick()
        rows[0].btnPlay.performClick()
        // Play on the "en" row loads that row's main file, even though the "fr" row's sous-audio
        // was the last one played.
        assertTrue(playing(File(other, "audio_en.webm")))
        assertEquals("en — Lecture en cours", rows[0].tvStatus.text.toString())
    }

    @Test
    fun shareSendsTheSousAudiosAsMp3ThroughTheFileProvider() {
        forgetFileProviderRoots()
        folder(daysAgo(1), "fr", "wolof", "peul")
        folder(daysAgo(2), "en")
        val main = launchMain()
        val rows = rows(main).sortedBy { it.tvDate.text.toString() }
        // The "en" row has no sous-audios, so there is nothing to share and a toast shows.
        rows[0].btnShare.performClick()
        assertEquals("Aucun fichier à partager", ShadowToast.getTextOfLatestToast())

        rows[1].btnShare.performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The .webm sous-audios are shared under .mp3 names, and these are copies in
        // cacheDir/share_temp.
        assertEquals(setOf("sous_audio_wolof.mp3", "sous_audio_peul.mp3"), uris.map { it.lastPathSegment }.toSet())
        assertTrue(uris.all { it.scheme == "content" && it.authority == "com.normevex.alertaudioapp.fileprovider" })
        assertEquals(setOf("sous_audio_wolof.mp3", "sous_audio_peul.mp3"), File(app.cacheDir, "share_temp").list()!!.toSet())
    }
}
