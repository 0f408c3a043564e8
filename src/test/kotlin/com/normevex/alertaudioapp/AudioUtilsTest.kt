/*
 * Calls AudioUtils' share, pre-download, playback and DownloadManager helpers directly against
 * Backend, which serves one audio and its wolof sous-audio. Each served file's content is its own
 * storage path, so a test can read a saved file and tell which URL filled it. serve() resets
 * Backend before each test, and releasePlayer() clears the player that AudioUtils holds between
 * calls, so one test's player does not carry into the next.
 */
package com.normevex.alertaudioapp

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import com.normevex.alertaudioapp.utils.AudioUtils
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AudioUtils' public calls, made as any caller makes them, on the tests' Backend. */
@RunWith(RobolectricTestRunner::class)
class AudioUtilsTest {
    /**
     * The audio's two storage paths, the main file and the sous-audio, are listed by Backend
     * because the audio is in Backend.active.
     */
    private val audio = Audio(1, daysAgo(1), "fr", listOf(Sous(11, "wolof", "#E53935")))
    private val paths = listOf(audio.path, audio.path(audio.sous[0]))
    private val names = listOf("a.webm", "b.webm")
    // Read after serve(): Backend sets the storage setting before AudioUtils first reads it.
    private val urls get() = paths.map(AudioUtils::buildUrl)

    @Before
    fun serve() {
        // reset empties downloads and cut, so a cut path set in one test cannot break a download
        // in the next.
        Backend.reset()
        Backend.active = listOf(audio)
    }

    @After
    fun releasePlayer() {
        // AudioUtils keeps one player across calls; releasing it and setting null makes the next
        // playOrResume build a new one.
        AudioUtils.getPlayer()?.release()
        AudioUtils.setPlayer(null)
    }

    @Test
    fun shareDownloadsIntoTheCacheAndOpensTheChooserWithContentUris() {
        forgetFileProviderRoots()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        var shared: Boolean? = null
        // The share is a suspend call, so it runs in the activity's scope, and waitFor idles the
        // main looper until the call has returned.
        activity.lifecycleScope.launch { shared = AudioUtils.shareMultipleRemoteAudios(activity, urls, names) }
        waitFor("the share") { shared != null }

        assertEquals(true, shared)
        // Each cached file is named by the matching entry of names and holds the path that it was
        // downloaded from.
        assertEquals(paths, names.map { File(app.cacheDir, it).readText() })
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(names, uris.map { it.lastPathSegment })
        assertTrue(uris.all { it.scheme == "content" && it.authority == "com.normevex.alertaudioapp.fileprovider" })
    }

    @Test
    fun preDownloadSavesTheUrlInMusicUnderTheGivenNameOrReturnsFalse() = runBlocking {
        assertTrue(AudioUtils.preDownloadAudioIfNeeded(app, urls[0], names[0]))
        assertEquals(audio.path, File(music, names[0]).readText())
        // Backend answers 404 for a path that the active list does not name, so the call returns
        // false and leaves no file.
        assertFalse(AudioUtils.preDownloadAudioIfNeeded(app, AudioUtils.buildUrl("absent.webm"), names[1]))
        assertFalse(File(music, names[1]).exists())
        // A cut path gets half its bytes before the connection drops, so the call fails and
        // returns false.
        Backend.cut += paths[1]
        assertFalse(AudioUtils.preDownloadAudioIfNeeded(app, urls[1], names[1]))
        Backend.cut.clear()
        // Once the cut is lifted, the same call succeeds and writes the whole file, so the failed
        // attempt leaves nothing that stops a later one.
        assertTrue(AudioUtils.preDownloadAudioIfNeeded(app, urls[1], names[1]))
        assertEquals(paths[1], File(music, names[1]).readText())
    }

    @Test
    fun playOrResumePlaysTheMusicFileNamedByTheUrlsLastSegmentAndResumesIt() {
        // The file is named after the last segment of urls[0], which is audio_fr.webm, and it is a
        // real WebM file that the player can open.
        val file = File("stubs/media/fr.webm").copyTo(File(music, "audio_fr.webm"))
        AudioUtils.playOrResume(app, urls[0])
        val player = AudioUtils.getPlayer()!!
        assertTrue(AudioUtils.isCurrentFile(file) && player.playWhenReady)

        // Seeking to 1000 ms before pausing shows whether the second call resumes at that position
        // or starts the track again.
        player.seekTo(1000)
        AudioUtils.pause()
        waitFor("the paused track") { player.playbackState == Player.STATE_READY }
        AudioUtils.playOrResume(app, urls[0])
        assertEquals(1000L, player.currentPosition)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun downloadMultipleQueuesOneRequestPerUrlIntoMusic() {
        AudioUtils.downloadMultipleAudiosToMusic(app, urls, names)
        val queued = app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query()).use { c ->
            generateSequence {
                if (!c.moveToNext()) null
                else listOf(DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_URI)
                    .map { c.getString(c.getColumnIndexOrThrow(it)) }
            }.toList()
        }
        assertEquals(urls, queued.map { it[0] })
        assertEquals(names, queued.map { it[1] })
        assertTrue(queued.all { it[2].endsWith("Music/${it[1]}") })
    }
}
