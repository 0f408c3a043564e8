/*
 * Checks AudioForegroundService on a running Backend: that MainActivity starts it, that a pass
 * downloads new audios and posts a count notification, and that the Stop action on its ongoing
 * notification stops it. The same service controller serves each test and is destroyed afterwards
 * so that no loop keeps running into the next test.
 */
package com.normevex.alertaudioapp

import android.app.Notification
import android.app.NotificationManager
import com.normevex.alertaudioapp.service.AudioForegroundService
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * One controller per test instance; JUnit makes a new instance for each test.
     */
    private val controller = Robolectric.buildService(AudioForegroundService::class.java)

    @Before
    fun online() {
        Backend.reset()
        setOnline(true)
    }

    @After
    fun stopLoop() {
        // Destroying the service ends its loop, so it stops calling Backend after the test.
        controller.destroy()
    }

    @Test
    fun mainActivityStartsTheServiceAndTheirPassesDownloadEachFileOnce() {
        val audio = Audio(7, daysAgo(3), "fr")
        Backend.active = listOf(audio)
        launchMain()
        val started = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(AudioForegroundService::class.java.name, started.component!!.className)
        // The service is started with the intent MainActivity sent, so the activity's passes and
        // the service's passes both run.
        controller.withIntent(started).create().startCommand(0, 1)
        // Three list calls in all; over those passes each file is still downloaded only once.
        Backend.settle(3)
        assertEquals(mapOf(audio.path to 1), Backend.downloads)
    }

    @Test
    fun aPassDownloadsNewAudiosAndNotifiesTheCount() {
        val audio = Audio(7, daysAgo(3), "fr", listOf(Sous(71, "wolof", "#E53935")))
        Backend.active = listOf(audio)
        // The service runs alone here, with no activity, so this pass is the service's own.
        controller.create().startCommand(0, 1)
        Backend.settle(1)

        assertEquals(audio.path, File(audio.folder, "audio_fr.webm").readText())
        assertEquals(audio.path(audio.sous[0]), File(audio.folder, "sous_audio_wolof.webm").readText())
        // meta.json keeps the audio's server id.
        assertEquals(7, JSONObject(File(audio.folder, "meta.json").readText()).getInt("id"))
        // The count notification has id 1001, apart from the foreground notification's 2001.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("Il y a 1 nouveaux audios à écouter.", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun ongoingNotificationIsInTheForegroundAndItsStopActionStopsTheService() {
        val service = shadowOf(controller.create().startCommand(0, 1).get())
        assertEquals(2001, service.lastForegroundNotificationId)
        val stop = service.lastForegroundNotification.actions.single { it.title == "Arrêter" }
        assertTrue(!service.isStoppedBySelf)

        // The action's PendingIntent is sent back to the same service as a new start command,
        // which must make it stop itself.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
    }
}
