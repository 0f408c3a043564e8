/*
 * Checks a sync against Backend from the point of view of the files on disk and the rows shown.
 * Each test sets Backend's active and deactivated lists, launches MainActivity or presses home to
 * start a pass, and waits with settle for a total number of list calls since reset. The tests
 * cover folders, meta.json, one download per file, downloads cut midway, purges, the new-audio
 * notification, the date window and the removal of old folders.
 */
package com.normevex.alertaudioapp

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Two sous-audios with their own ids and colours, shared by the tests below.
     */
    private val wolof = Sous(11, "wolof", "#E53935")
    private val peul = Sous(12, "peul", "#1E88E5")

    @Before
    fun online() {
        Backend.reset()
        setOnline(true)
    }

    /**
     * Reads the meta.json that a finished pass writes in an audio's folder.
     */
    private fun meta(audio: Audio) = JSONObject(File(audio.folder, "meta.json").readText())

    @Test
    fun fetchDownloadsEachAudioIntoItsFolderAndShowsOneRowEach() {
        val withSous = Audio(1, daysAgo(2), "fr", listOf(wolof, peul))
        val alone = Audio(2, daysAgo(9), "en")
        Backend.active = listOf(withSous, alone)
        val main = launchMain()
        // Launching the app makes two list calls, one for each first pass.
        Backend.settle(2)

        assertEquals(withSous.path, File(withSous.folder, "audio_fr.webm").readText())
        assertEquals(withSous.path(wolof), File(withSous.folder, "sous_audio_wolof.webm").readText())
        assertEquals(withSous.path(peul), File(withSous.folder, "sous_audio_peul.webm").readText())
        assertEquals(alone.path, File(alone.folder, "audio_en.webm").readText())
        assertEquals(2, meta(withSous).getJSONArray("sous_audios").length())
        assertEquals(2, meta(alone).getInt("id"))
        assertEquals(setOf(1), Backend.downloads.values.toSet()) // though two first passes run

        val rows = rows(main)
        // Rows come newest first: two days ago before nine days ago.
        assertEquals(listOf(withSous.date, alone.date), rows.map { it.tvDate.text.toString() })
        // The row for the audio with sous-audios has one button per sous-audio, and the other has
        // none.
        assertEquals(listOf(2, 0), rows.map { it.llLangs.childCount })
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun aDownloadThatBreaksOffIsFetchedAgainByTheNextPass() {
        val audio = Audio(1, daysAgo(2), "fr", listOf(wolof))
        Backend.active = listOf(audio)
        // The wolof file breaks off midway on every try until the cut is lifted.
        Backend.cut += audio.path(wolof)
        val main = launchMain()
        Backend.settle(2)
        // meta.json is written only when all of a folder's files arrive, so a missing one means a
        // later pass tries again.
        assertFalse(File(audio.folder, "meta.json").exists())
        assertFalse(File(audio.folder, "sous_audio_wolof.webm").exists()) // no half file left

        Backend.cut.clear()
        main.findViewById<View>(R.id.btnHome).performClick()
        // The home button adds the third list call, and with the cut gone that pass downloads the
        // file.
        Backend.settle(3)
        assertEquals(audio.path(wolof), File(audio.folder, "sous_audio_wolof.webm").readText())
    }

    @Test
    fun deactivatedFolderAndSousAudioArePurged() {
        val kept = Audio(1, daysAgo(2), "fr", listOf(wolof, peul))
        val dropped = Audio(2, daysAgo(3), "en")
        Backend.active = listOf(kept, dropped)
        val main = launchMain()
        Backend.settle(2)
        assertTrue(File(kept.folder, "sous_audio_peul.webm").exists() && dropped.folder.exists())

        // In the second pass, kept lists only wolof, dropped is deactivated, and peul comes back
        // as a deactivated sous-audio of kept.
        Backend.active = listOf(kept.copy(sous = listOf(wolof)))
        Backend.deactivated = listOf(dropped)
        Backend.deactivatedSous = listOf(kept to peul)
        main.findViewById<View>(R.id.btnHome).performClick()
        Backend.settle(3)

        assertFalse(dropped.folder.exists())
        assertFalse(File(kept.folder, "sous_audio_peul.webm").exists())
        assertTrue(File(kept.folder, "sous_audio_wolof.webm").exists())
        // meta.json is rewritten so that it lists only the sous-audio still on disk.
        val left = meta(kept).getJSONArray("sous_audios")
        assertEquals(1, left.length())
        assertEquals("wolof", left.getJSONObject(0).getString("langue_locale"))
        assertEquals(1, rows(main).size)
    }

    @Test
    fun laterRefreshThatDownloadsNotifiesAndTheNotificationReloadsTheList() {
        val first = Audio(1, daysAgo(2), "fr")
        Backend.active = listOf(first)
        val main = launchMain()
        Backend.settle(2)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The first load posts no count notification.
        assertEquals(0, notifications.allNotifications.size)

        // An audio dated one day ago is added, so the next pass has one new audio to download.
        Backend.active = listOf(first, Audio(2, daysAgo(1), "en"))
        main.findViewById<View>(R.id.btnHome).performClick()
        Backend.settle(3)
        val posted = notifications.getNotification(1001)
        assertEquals("Il y a 1 nouveaux audios à écouter.", posted.extras.getString(Notification.EXTRA_TEXT))

        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap intent reopens MainActivity and marks it as coming from the notification.
        assertTrue(tap.getBooleanExtra("from_notification", false))
        launchMain(tap)
        // The only check here is that the app reaches six list calls in all before waitFor's
        // timeout.
        Backend.settle(6)
    }

    @Test
    fun unchangedAudioIsNotDownloadedAgainUpToTheWindowsFirstDay() {
        // Two months ago plus one day, which is the first day still inside the window.
        val firstDay = Calendar.getInstance().apply { add(Calendar.MONTH, -2); add(Calendar.DAY_OF_YEAR, 1) }
        val audio = Audio(1, dateOf(firstDay), "fr", listOf(wolof))
        Backend.active = listOf(audio)
        launchMain()
        Backend.settle(2)
        // Downloads are cleared so that only what the reopening downloads is counted.
        Backend.downloads.clear()

        val reopened = launchMain()
        Backend.settle(4)
        // Reopening makes the count reach four, yet an audio that is already on disk and unchanged
        // is not downloaded again.
        assertEquals(emptyMap<String, Int>(), Backend.downloads)
        assertEquals(1, rows(reopened).size)
    }

    @Test
    fun folderOlderThanTheWindowIsRemoved() {
        // One hundred days is past the window, so the pass deletes this folder even though Backend
        // never listed it.
        val old = File(music, "${daysAgo(100)}_fr").apply { mkdirs() }
        File(old, "audio_fr.webm").writeText("old")
        launchMain()
        Backend.settle(2)
        assertFalse(old.exists())
    }
}
