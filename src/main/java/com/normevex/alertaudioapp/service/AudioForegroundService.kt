/*
 * Runs a foreground service that fetches the list of principal audios through RetrofitClient, with
 * a five-minute pause after each pass. For each audio published within the last two months whose
 * stored meta.json differs from the server data, it downloads the files and then posts a
 * high-priority alert counting the entries updated. onStartCommand promotes the service to the
 * foreground and starts a single polling coroutine on serviceScope, and onDestroy cancels that
 * scope. Each pass holds syncMutex for its whole length, so it never overlaps another holder of
 * that lock. Files go under the app's external music directory, one folder per date and language,
 * with meta.json written last as the record of what is stored.
 */
package com.normevex.alertaudioapp.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.normevex.alertaudioapp.MainActivity
import com.normevex.alertaudioapp.model.AudioPrincipal
import com.normevex.alertaudioapp.utils.AudioUtils
import com.normevex.alertaudioapp.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AudioForegroundService : Service() {

    private val TAG = "AudioFgService"
    private val SERVICE_CHANNEL_ID = "audio_service_channel"
    private val NEW_AUDIO_CHANNEL_ID = "new_audio_channel"
    /**
     * Kept distinct from NEW_AUDIO_NOTIFICATION_ID so the new-audio alert never replaces the
     * ongoing service notification.
     */
    private val SERVICE_NOTIFICATION_ID = 2001
    private val NEW_AUDIO_NOTIFICATION_ID = 1001

    /**
     * Stops onStartCommand from launching a second polling loop when it runs again for the same
     * instance, as on a repeat start or the Arrêter action.
     */
    private var isRunning = false
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope is cancelled in
     * onDestroy, which is what ends the polling loop.
     */
    private var serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Choisis l'intervalle que tu veux ; 5 min = 300000ms
    private val CHECK_INTERVAL_MS = 300_000L // <-- modifie ici si besoin
    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_STOP_SERVICE = "com.normevex.alertaudioapp.action.STOP_AUDIO_SERVICE"

        /** Held through each sync pass, this service's and MainActivity's, so two never write the same files at once. */
        val syncMutex = Mutex()
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // onStart handles the "Arrêter" action, ACTION_STOP_SERVICE.
        onStart(intent, startId)

        // Always call startForeground quickly (must be called within 5s after startForegroundService)
        startForeground(SERVICE_NOTIFICATION_ID, buildServiceNotification())

        // stopSelf in onStart only requests the stop, so this still runs on the Arrêter path;
        // onDestroy then cancels whatever was launched.
        if (!isRunning) {
            isRunning = true
            // Lancer la boucle sur serviceScope (SupervisorJob => erreurs n'annulent pas tout)
            serviceScope.launch {
                runPeriodicCheckLoop()
            }
        }

        // Si le service est tué par le système, redémarrera avec intent null -> START_STICKY
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        serviceScope.cancel()
        isRunning = false
        super.onDestroy()
    }

    // Boucle qui vérifie toutes les CHECK_INTERVAL_MS
    private suspend fun runPeriodicCheckLoop() {
        // NonCancellable.isActive stays true, so the loop ends only when cancelling serviceScope
        // raises CancellationException, either caught below or thrown by delay. Passes start
        // CHECK_INTERVAL_MS plus the pass duration apart.
        while (NonCancellable.isActive) {
            try {
                // On prend un wakelock minimal (PARTIAL) pour éviter que le CPU s'arrête pendant l'appel réseau/IO.
                // On utilise timeout pour libérer automatiquement si besoin.
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlertAudioApp:AudioCheckWakeLock")
                try {
                    // The 10-second timeout frees the lock even if the release below is never
                    // reached. If acquiring with it throws, an untimed acquire is tried, and any
                    // failure there is ignored so the check still runs.
                    wl.acquire(10_000L) // 10s timeout (sécurité)
                } catch (_: Throwable) {
                    // si acquire échoue, on continue sans wakelock
                    try { wl.acquire() } catch (_: Throwable) {}
                }

                checkRemoteAndNotifyIfNew()

                // Checked because the timed lock may already have expired during a long pass, and
                // releasing an unheld wake lock throws.
                if (wl.isHeld) {
                    try { wl.release() } catch (_: Throwable) {}
                }
            } catch (ce: CancellationException) {
                // Annulation de la boucle
                Log.d(TAG, "Loop cancelled")
                break
            } catch (e: Exception) {
                // Logged and swallowed so a failed pass still waits and is retried after the next
                // interval.
                Log.e(TAG, "Erreur dans loop: ${e.localizedMessage}")
            }

            // Attendre l'intervalle avant la prochaine vérification
            delay(CHECK_INTERVAL_MS)
        }
    }

    private suspend fun checkRemoteAndNotifyIfNew() {
        withContext(Dispatchers.IO) {
            // Locked before the try, so the finally only unlocks a mutex this pass actually holds;
            // it also runs on the early return below.
            syncMutex.lock()
            // Declared outside the try so the catch can still notify for entries finished before a
            // failure.
            val newAudios = mutableListOf<AudioPrincipal>()
            try {
                Log.d(TAG, "Vérification distante des audios...")

                // appel API (Retrofit suspend)
                val audios = RetrofitClient.api.getAudios().data

                // Null when external storage is unavailable; the pass then ends without changes
                // and the finally still releases syncMutex.
                val base = getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: run {
                    Log.e(TAG, "Répertoire base introuvable")
                    return@withContext
                }

                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Entries published before this moment, two calendar months back from now, are
                // neither compared nor downloaded.
                val two_months_ago = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.time

                for (remote in audios) {
                    // Spaces become underscores, so langue_principale "pt br" gives a folder
                    // ending in _pt_br. The same date and language always map to the same folder,
                    // which is how a later pass finds meta.json again.
                    val folderName = "${remote.date_publication}_${remote.langue_principale}".replace(" ", "_")
                    val folder = File(base, folderName)
                    // An unparseable date yields null and skips the entry before its folder is
                    // created.
                    val remoteDate = try { dateFormat.parse(remote.date_publication) } catch (_: Throwable) { null }
                    if (remoteDate == null) continue
                    if (remoteDate.before(two_months_ago)) continue

                    if (!folder.exists()) folder.mkdirs()
                    val metaFile = File(folder, "meta.json")

                    // True when meta.json is missing, unreadable or unlike the server data, so an
                    // entry interrupted before its meta.json was written is downloaded again.
                    val isNew = isMetaDataDifferent(metaFile, remote)
                    if (isNew) {
                        // télécharger fichiers
                        val localMain = File(folder, "audio_${remote.langue_principale}.webm")
                        AudioUtils.downloadFile(AudioUtils.buildUrl(remote.fichier_audio), localMain)

                        for (sa in remote.sous_audios) {
                            val localSous = File(folder, "sous_audio_${sa.langue_locale}.webm")
                            AudioUtils.downloadFile(AudioUtils.buildUrl(sa.fichier_sous_audio), localSous)
                        }

                        // écrire meta.json
                        val meta = JSONObject()
                        // Must put the same keys in the same order as remoteJson in
                        // isMetaDataDifferent. The comparison there is a plain string match, so
                        // any mismatch makes every entry look new and be downloaded again on each
                        // pass.
                        meta.put("id", remote.id)
                        meta.put("langue_principale", remote.langue_principale)
                        meta.put("date_publication", remote.date_publication)
                        val arr = JSONArray()
                        for (sa in remote.sous_audios) {
                            val o = JSONObject()
                            o.put("id", sa.id)
                            o.put("audio_principal_id", sa.audio_principal_id)
                            o.put("langue_locale", sa.langue_locale)
                            o.put("couleur", sa.couleur)
                            o.put("fichier_sous_audio", sa.fichier_sous_audio)
                            arr.put(o)
                        }
                        meta.put("sous_audios", arr)
                        // meta.json is written only after every file downloaded. If a download
                        // throws, the outer catch ends the whole pass, notifying the entries done
                        // before it, and this entry is retried next pass.
                        metaFile.writeText(meta.toString())

                        // Counted only after its meta.json is written, so the alert count matches
                        // the entries fully stored.
                        newAudios.add(remote)
                    }
                }

                if (newAudios.isNotEmpty()) {
                    // notifier (notification visible)
                    showNewAudioNotification(newAudios.size)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Erreur checkRemoteAndNotifyIfNew: ${e.localizedMessage}")
                if (newAudios.isNotEmpty()) showNewAudioNotification(newAudios.size)
            } finally {
                syncMutex.unlock()
            }
        }
    }

    // simple difference detection: compare json of meta vs remote
    private fun isMetaDataDifferent(localMetaFile: File, remoteAudio: AudioPrincipal): Boolean {
        // A missing file counts as different, which is what triggers the first download of an
        // entry.
        if (!localMetaFile.exists()) return true
        try {
            val localJson = JSONObject(localMetaFile.readText())
            // Built field for field like the meta.json writer. Android's org.json keeps insertion
            // order, so equal data serialises to equal strings.
            val remoteJson = JSONObject().apply {
                put("id", remoteAudio.id)
                put("langue_principale", remoteAudio.langue_principale)
                put("date_publication", remoteAudio.date_publication)
                val arr = JSONArray()
                for (sa in remoteAudio.sous_audios) {
                    val o = JSONObject()
                    o.put("id", sa.id)
                    o.put("audio_principal_id", sa.audio_principal_id)
                    o.put("langue_locale", sa.langue_locale)
                    o.put("couleur", sa.couleur)
                    o.put("fichier_sous_audio", sa.fichier_sous_audio)
                    arr.put(o)
                }
                put("sous_audios", arr)
            }
            // Compares serialised text, so a change in any field, such as one sub-audio's couleur,
            // re-downloads every file of the entry.
            return localJson.toString() != remoteJson.toString()
        } catch (e: Exception) {
            // Unreadable or malformed meta.json counts as different, so the entry is fetched and
            // the file rewritten.
            return true
        }
    }

    // --------- Notification helpers

    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel IDs given to the builders. Low importance keeps the permanent notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // service foreground channel (Low)
            val svc = NotificationChannel(
                SERVICE_CHANNEL_ID,
                "Audio Background Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Service en arrière-plan pour vérifier les nouveaux audios"
            }
            nm.createNotificationChannel(svc)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // new audio channel (High)
            val newCh = NotificationChannel(
                NEW_AUDIO_CHANNEL_ID,
                "Nouveaux Audios",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications lorsqu'un nouvel audio est disponible"
                enableVibration(true)
                // Durations in milliseconds, alternating off and on: wait 0, vibrate 300, pause
                // 200, vibrate 300, giving two short pulses.
                vibrationPattern = longArrayOf(0, 300, 200, 300)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(newCh)
        }
    }

    private fun buildServiceNotification(): Notification {
        // Intent pour ouvrir l’activité principale
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPending = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Intent pour arrêter le service proprement
        val stopIntent = Intent(this, AudioForegroundService::class.java).apply {
            // Delivered to onStartCommand, which passes it to onStart, where stopSelf is called.
            action = ACTION_STOP_SERVICE
        }
        val stopPending = PendingIntent.getService(
            this,
            0,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing, so the user cannot swipe it away while the service runs; the Arrêter action is
        // the way to stop it from the notification.
        val builder = NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
            .setContentTitle("AlertAudio - Surveillance active")
            .setContentText("Vérification périodique des audios en cours")
            .setSmallIcon(R.drawable.ic_audio)
            .setContentIntent(openPending)
            .setOngoing(true)
            // Ajout du bouton "Arrêter"
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Arrêter",
                stopPending
            )

        return builder.build()
    }

    // Gestion d’arrêt si l’utilisateur clique sur “Arrêter”
    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        // A START_STICKY restart delivers a null intent, whose action is null, so a restart never
        // stops the service here.
        if (intent?.action == ACTION_STOP_SERVICE) {
            stopSelf()
        }
    }


    private fun showNewAudioNotification(count: Int) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // intent to open the app when user taps the notification
        val openApp = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Extra that MainActivity can read to know it was opened from this alert.
            putExtra("from_notification", true)
        }
        val pending = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // PRIORITY_HIGH and DEFAULT_ALL take effect before Android O; from O on, the
        // high-importance channel decides sound and heads-up display.
        val builder = NotificationCompat.Builder(this, NEW_AUDIO_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_audio)
            .setContentTitle("🟢 Nouveaux audios disponibles")
            .setContentText("Il y a $count nouveaux audios à écouter.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // important pour affichage lockscreen
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setVibrate(longArrayOf(0, 300, 200, 300)) // vibration manuelle

        // The same ID every time, so a later alert replaces an earlier one still shown, and only
        // the latest count is visible.
        nm.notify(NEW_AUDIO_NOTIFICATION_ID, builder.build())
    }

}
