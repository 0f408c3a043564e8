/*
 * Shows the audios stored on the device in a list and keeps a folder tree under the app's external
 * music directory in step with a remote API. Each audio gets a folder named from date_publication
 * and langue_principale, holding audio_<langue>.webm, sous_audio_<langue>.webm files and a
 * meta.json copy of its API record. fetchAudios, loadLocalAudios and updateAudioList all build
 * their paths from that scheme. checkAndLoadAudios and the periodic loop started in onResume lead
 * to fetchAudios, which holds the mutex shared with AudioForegroundService while it purges,
 * prunes, downloads and passes a list to updateAudioList on the main thread. updateAudioList keeps
 * only entries whose files exist and applies the change to audioList through DiffUtil.
 */
package com.normevex.alertaudioapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.normevex.alertaudioapp.adapter.AudioAdapter
import com.normevex.alertaudioapp.adapter.AudioDiffCallback
import com.normevex.alertaudioapp.model.AudioPrincipal
import com.normevex.alertaudioapp.model.SousAudio
import com.normevex.alertaudioapp.service.AudioForegroundService
import com.normevex.alertaudioapp.service.RetrofitClient
import com.normevex.alertaudioapp.utils.AudioUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    internal lateinit var recyclerView: RecyclerView
    internal lateinit var progressBar: ProgressBar
    internal lateinit var tvEmpty: TextView
     internal lateinit var bannerNewAudios: TextView
    internal lateinit var adapter: AudioAdapter

    /**
     * The same list object is handed to AudioAdapter in onCreate, so updateAudioList edits it in
     * place rather than replacing it. Every shown caller of updateAudioList runs on the main
     * thread.
     */
    internal val audioList = mutableListOf<AudioPrincipal>()
    /**
     * Holds the periodic check loop from startPeriodicAudioCheck; it is cancelled in onPause, in
     * onDestroy and before a new loop replaces it.
     */
    private var refreshJob: Job? = null
    /**
     * True between onResume and onPause; the loop's while condition reads it, so the loop also
     * stops on its own once the activity is paused.
     */
    private var isActivityVisible = false

    /**
     * Becomes false after the first successful online refresh, so only refreshes started later raise
     * a notification.
     */
    private var isFirstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val ivMenu = findViewById<ImageView>(R.id.ivMenu)
        // A new popup with a single item is built on each tap; the item is matched by its title
        // text, and every click returns true, so the menu always consumes it.
        ivMenu.setOnClickListener { view ->
            val popup = PopupMenu(this, view)
            popup.menu.add("À propos")
            popup.setOnMenuItemClickListener { item ->
                if (item.title == "À propos") {
                    val intent = Intent(this, AboutActivity::class.java)
                    startActivity(intent)
                }
                true
            }
            popup.show()
        }

        // From API 33 on, notifications need this runtime permission before
        // showNewAudioNotification can show anything. Request code 100 is not checked anywhere in
        // this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
        }

        // This extra is set by the PendingIntent built in showNewAudioNotification. A notification
        // tap therefore starts a load here as well as the one at the end of onCreate; when online,
        // both reach fetchAudios, and the mutex runs those passes one after the other.
        if (intent.getBooleanExtra("from_notification", false)) {
            checkAndLoadAudios()
        }

        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
       bannerNewAudios = findViewById(R.id.bannerNewAudios)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter receives audioList itself, not a copy.
        adapter = AudioAdapter(audioList)
        recyclerView.adapter = adapter

        val whatsappButton = findViewById<ImageButton>(R.id.btnWhatsapp)
        // findViewById returns null when the inflated layout has no view with this id, so the
        // listener is only attached when the button exists.
        if (whatsappButton == null) {
            Log.e("AudioSync", "❌ bouton WhatsApp introuvable !")
        } else {
            Log.d("AudioSync", "✅ bouton WhatsApp trouvé")

            whatsappButton.setOnClickListener {
                Log.d("AudioSync", "✅ Click détecté")

                val phoneNumber = "00000000000"
                val url = "https://wa.me/$phoneNumber"

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                // Limiting the intent to one package means startActivity throws
                // ActivityNotFoundException when that app is absent; the catch below turns this
                // into a toast instead of a crash.
                intent.setPackage("com.whatsapp")

                try {
                    startActivity(intent)
                    Log.d("AudioSync", "✅ Ouverture de WhatsApp")
                } catch (e: ActivityNotFoundException) {
                    Log.e("AudioSync", "❌ WhatsApp non installé")
                    Toast.makeText(this, "WhatsApp n'est pas installé", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Gestion du bouton Home
        findViewById<ImageButton>(R.id.btnHome)?.setOnClickListener {
            Toast.makeText(this, "Actualisation...", Toast.LENGTH_SHORT).show()
            refreshAudios()
        }

        // ContextCompat uses startForegroundService on API 26 and later and startService below
        // that. The service is started on every onCreate.
        ContextCompat.startForegroundService(this, Intent(this, AudioForegroundService::class.java))
        checkAndLoadAudios()
    }

    /**
     * Shows the spinner and then runs the same path as the initial load. updateAudioList, or the
     * catch in fetchAudios, hides the spinner again.
     */
    private fun refreshAudios() {
        // Réinitialise l'affichage
        progressBar.visibility = View.VISIBLE

        // Relance le rafraîchissement
        checkAndLoadAudios()
    }

    override fun onResume() {
        super.onResume()
        isActivityVisible = true
        // The loop's first pass runs at once, so each resume triggers a check as soon as the
        // activity is visible.
        startPeriodicAudioCheck()
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
        // Only the loop is cancelled. Fetch coroutines already launched in lifecycleScope keep
        // running, because that scope ends only when the activity is destroyed.
        refreshJob?.cancel()
    }

    override fun onDestroy() {
        refreshJob?.cancel()
        super.onDestroy()
    }

    /**
     * The connectivity check runs on IO. When online, fetchAudios launches its own coroutine and
     * returns, so this coroutine ends right away. When offline, the folder scan runs here and only
     * the list update moves to the main thread.
     */
    private fun checkAndLoadAudios() {
        lifecycleScope.launch(Dispatchers.IO) {
            val online = isOnline()
            if (online) {
                Log.d("AudioSync", "Connexion internet disponible")
                fetchAudios() // chargement depuis API + téléchargement si besoin
            } else {
                Log.d("AudioSync", "Pas de connexion internet, chargement offline")
                val offlineAudios = loadLocalAudios()
                withContext(Dispatchers.Main) {
                    updateAudioList(offlineAudios)
                }
            }
        }
    }

        /**
         * Builds one item per subfolder holding a file that starts with "audio_"; folders without
         * one are skipped. Ids are 0 and etat is 1 because nothing on disk records them. A
         * meta.json that can't be parsed, or lacks a key, gives way to the files, as a missing one
         * does.
         */
        private fun loadLocalAudios(): List<AudioPrincipal> {
            // getExternalFilesDir returns null when shared storage is unavailable, and listFiles
            // returns null on an I/O error. Either case yields an empty list rather than an
            // exception.
            val baseDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: return emptyList()
            val folders = baseDir.listFiles { file -> file.isDirectory } ?: return emptyList()

            val localAudios = mutableListOf<AudioPrincipal>()

            for (folder in folders) {
                val audioFiles = folder.listFiles() ?: continue

                // ➤ Rechercher le fichier préfixé "audio_"
                val audioFile = audioFiles.firstOrNull { it.name.startsWith("audio_") } ?: continue

                // Extraire la langue depuis "audio_<langue>.webm"
                val langue = audioFile.name.substringAfter("audio_").substringBefore(".webm")

                // Vérifier si meta.json existe
                val metaFile = File(folder, "meta.json")
                // A meta.json whose sous_audios array is empty yields an empty list. That is not
                // null, so the file scan in the fallback is not used in that case.
                val sousAudios = (if (metaFile.exists()) runCatching {
                    val meta = JSONObject(metaFile.readText())
                    val arr = meta.getJSONArray("sous_audios")
                    List(arr.length()) { i ->
                        val sa = arr.getJSONObject(i)
                        SousAudio(
                            sa.getInt("id"),
                            sa.getInt("audio_principal_id"),
                            sa.getString("langue_locale"),
                            sa.getString("couleur"),
                            sa.getString("fichier_sous_audio")
                        )
                    }
                }.getOrNull() else null) ?: run {
                    // fallback si pas de meta.json, ou s'il est illisible
                    audioFiles.filter { it.name.startsWith("sous_audio_") }.map {
                        // For example, "sous_audio_en.webm" gives langue "en", with ids 0 and a
                        // fixed grey colour, because no metadata is available.
                        val langueSousAudio = it.name.substringAfter("sous_audio_").substringBefore(".webm")
                        SousAudio(0, 0, langueSousAudio, "#CCCCCC", it.name)
                    }
                }

                // date_publication is taken as everything before the first underscore of the
                // folder name.
                val audioPrincipal = AudioPrincipal(
                    id = 0, // ou déduire depuis le dossier si tu veux
                    fichier_audio = audioFile.name,
                    langue_principale = langue,
                    date_publication = folder.name.substringBefore("_"),
                    etat = 1,
                    sous_audios = sousAudios
                )

                localAudios.add(audioPrincipal)
            }

            Log.d("MainActivity", "Audios locaux chargés: ${localAudios.size}")
            return localAudios
        }


    /**
     * Checks only that the active network advertises the INTERNET capability, not that it has been
     * validated. It is called on IO from checkAndLoadAudios and fetchAudios, and on the main
     * thread from the periodic loop.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns immediately; the whole pass runs in the coroutine launched below, so callers cannot
     * wait for it or see its errors.
     */
    private fun fetchAudios() {
        val TAG = "AudioSync"
        // Read as the pass starts: onCreate and onResume start two first passes at once.
        val firstLoad = isFirstLoad

        lifecycleScope.launch(Dispatchers.IO) {
            // A pass starts once the one running, here or in the service, is over.
            AudioForegroundService.syncMutex.lock()
            // Declared outside the try block so the catch can still report how many audios this
            // pass finished before failing.
            val downloadedAudios = mutableListOf<AudioPrincipal>()
            try {
                val baseDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                if (baseDir == null) {
                    Log.e(TAG, "Répertoire de stockage introuvable")
                    // The return goes through finally, so the mutex is released on this exit too.
                    return@launch
                }

                // A new formatter is made for each pass, so no other thread shares this
                // SimpleDateFormat instance.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())


                val calendar = Calendar.getInstance()
                // Cutoff is two calendar months before now, the window of the downloads below and of
                // the service.
                calendar.add(Calendar.MONTH, -2)
                val twoMonthsAgoDate = calendar.time


                // Connectivity is checked again here because acquiring the mutex may have waited
                // for another pass to finish.
                val isOnline = isOnline()
                Log.d(TAG, "Connexion internet: $isOnline")

                // --- PURGE AUDIOS DÉSACTIVÉS ---
                purgeDeactivatedAudios(this@MainActivity)

                if (isOnline) {
                    // An exception from this call goes to the catch below, before any folder has
                    // been pruned or downloaded in this pass.
                    val response = RetrofitClient.api.getAudios()

                    val remoteAudios = response.data

                    // Récupérer ID des audios récents côté API
                    val remoteRecentAudioIds = remoteAudios
                        .map { "${it.date_publication}_${it.langue_principale}".replace(" ", "_") }
                        .toSet()

                    // Nettoyer vieux dossiers (> 2 mois)
                    baseDir.listFiles { file -> file.isDirectory }?.forEach { folder ->
                        val dateStr = folder.name.substringBefore("_")
                        val folderDate = runCatching { dateFormat.parse(dateStr) }.getOrNull()
                        // Folders whose prefix is not a yyyy-MM-dd date are kept.
                        if (folderDate != null && folderDate.before(twoMonthsAgoDate)) {
                            Log.d(TAG, "🗑️ Suppression du dossier obsolète: ${folder.name}")
                            folder.deleteRecursively()
                        }
                    }

                    for (audio in remoteAudios) {
                        val folderName = "${audio.date_publication}_${audio.langue_principale}".replace(" ", "_")
                        val audioDir = File(baseDir, folderName)



                        // Vérifier que l’audio a moins de 2 mois
                        val calendar = Calendar.getInstance()
                        calendar.add(Calendar.MONTH, -2)
                        val twoMonthsAgo = calendar.time

                        val audioDate = runCatching { dateFormat.parse(audio.date_publication) }.getOrNull()
                        // An audio whose date cannot be parsed, or is older than the cutoff, gets
                        // no folder and no download. It still stays in remoteAudios, which is
                        // passed to updateAudioList, where it is shown only if its files are
                        // already on disk.
                        if (audioDate != null && !audioDate.before(twoMonthsAgo)) {
                            if (!audioDir.exists()) {
                                Log.d(TAG, "📁 Création du dossier: ${audioDir.absolutePath}")
                                audioDir.mkdirs()
                            }
                        } else {
                            Log.d(TAG, "⏳ Audio trop ancien, dossier non créé: $folderName")
                            continue // on saute cet audio si trop ancien
                        }

                        val metaFile = File(audioDir, "meta.json")
                        // True when meta.json is missing or unreadable, or when it differs from
                        // this API record; see isMetaDataDifferent.
                        val needToDownload = isMetaDataDifferent(metaFile, audio)

                        if (needToDownload) {
                            Log.d(TAG, "⬇️ Mise à jour audio: ${audio.fichier_audio}")

                            // Téléchargement audio principal
                            val localPrincipal = File(audioDir, "audio_${audio.langue_principale}.webm")
                            AudioUtils.downloadFile(AudioUtils.buildUrl(audio.fichier_audio), localPrincipal)

                            // Téléchargement sous-audios
                            for (sa in audio.sous_audios) {
                                val localSa = File(audioDir, "sous_audio_${sa.langue_locale}.webm")
                                AudioUtils.downloadFile(AudioUtils.buildUrl(sa.fichier_sous_audio), localSa)
                            }

                            // Sauvegarde meta.json
                            val metaData = JSONObject().apply {
                                put("id", audio.id)
                                put("langue_principale", audio.langue_principale)
                                put("date_publication", audio.date_publication)
                                put("sous_audios", JSONArray().apply {
                                    for (sa in audio.sous_audios) {
                                        put(JSONObject().apply {
                                            put("id", sa.id)
                                            put("audio_principal_id", sa.audio_principal_id)
                                            put("langue_locale", sa.langue_locale)
                                            put("couleur", sa.couleur)
                                            put("fichier_sous_audio", sa.fichier_sous_audio)
                                        })
                                    }
                                })
                            }
                            // meta.json is written only after the main file and every sous-audio
                            // download have returned. A throwing download ends the whole pass in
                            // the catch below (which still notifies the audios done before it), so
                            // meta.json stays as it was and the next pass tries again.
                            metaFile.writeText(metaData.toString())
                            Log.d(TAG, "💾 Meta.json sauvegardé: ${metaFile.absolutePath}")

                            // Every audio reaching this line counts toward the notification count.
                            downloadedAudios.add(audio)
                        } else {
                            // Vérifier si le fichier audio principal existe réellement
                            val localPrincipal = File(audioDir, "audio_${audio.langue_principale}.webm")

                            // When meta.json matches and the main file exists, the audio is
                            // skipped; the sous-audio files are not checked in that case.
                            if (localPrincipal.exists()) {
                                Log.d(
                                    TAG,
                                    "✔️ Fichier audio présent → Audio à jour: ${audio.fichier_audio}, , pas besoin de retélécharger"
                                )
                                continue
                            } else {
                                Log.e(
                                    TAG,
                                    "❌ Fichier absent alors que meta.json existe → téléchargement obligatoire"
                                )
                                // A missing main file leads to downloading it and every sous-audio
                                // again, and the audio counts as downloaded.
                                AudioUtils.downloadFile(
                                    AudioUtils.buildUrl(audio.fichier_audio),
                                    localPrincipal
                                )
                            }

                            // Retélécharger les sous-audios
                            for (sa in audio.sous_audios) {
                                val localSa = File(audioDir, "sous_audio_${sa.langue_locale}.webm")
                                AudioUtils.downloadFile(
                                    AudioUtils.buildUrl(sa.fichier_sous_audio),
                                    localSa
                                )
                            }

                            downloadedAudios.add(audio)
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // The whole remote list is passed, including audios skipped as too old;
                        // updateAudioList drops those that have no files.
                        updateAudioList(remoteAudios)
                        // Notifie les audios téléchargés après le premier chargement
                        if (!firstLoad && downloadedAudios.isNotEmpty()) {
                            showNewAudioNotification(downloadedAudios.size)
                        }
                        // Set only after a successful online pass. An offline pass or an exception
                        // leaves it true, so the next successful pass still does not notify.
                        isFirstLoad = false
                    }
                } else {
                    Log.d(TAG, "Mode hors ligne — Chargement des audios locaux")
                    val localAudios = mutableListOf<AudioPrincipal>()

                    baseDir.listFiles()?.forEach { folder ->
                        if (!folder.isDirectory) return@forEach
                        // For example, a folder "D_fr" gives date "D" and langue "fr". A name
                        // without an underscore has one part and is skipped, and so is a folder
                        // with no audio_<langue>.webm file.
                        val parts = folder.name.split("_")
                        if (parts.size < 2) return@forEach
                        val date = parts[0]
                        val langue = parts[1]

                        val fichierPrincipal = File(folder, "audio_${langue}.webm")
                        if (!fichierPrincipal.exists()) return@forEach

                        val metaFile = File(folder, "meta.json")
                        val sousAudios = (if (metaFile.exists()) runCatching {
                            val meta = JSONObject(metaFile.readText())
                            val arr = meta.getJSONArray("sous_audios")
                            List(arr.length()) { i ->
                                val sa = arr.getJSONObject(i)
                                SousAudio(
                                    sa.getInt("id"),
                                    sa.getInt("audio_principal_id"),
                                    sa.getString("langue_locale"),
                                    sa.getString("couleur"),
                                    sa.getString("fichier_sous_audio")
                                )
                            }
                        }.getOrNull() else null) ?: run {
                            // As in loadLocalAudios, an unreadable meta.json counts as missing.
                            folder.listFiles()?.filter {
                                it.name.startsWith("sous_audio")
                            }?.map {
                                SousAudio(
                                    id = 0,
                                    audio_principal_id = 0,
                                    langue_locale = it.name.removePrefix("sous_audio_").removeSuffix(".webm"),
                                    couleur = "#000000",
                                    fichier_sous_audio = it.name
                                )
                            } ?: emptyList()
                        }

                        localAudios.add(
                            AudioPrincipal(
                                id = 0,
                                fichier_audio = fichierPrincipal.absolutePath,
                                langue_principale = langue,
                                date_publication = date,
                                etat = 1,
                                sous_audios = sousAudios
                            )
                        )
                    }

                    withContext(Dispatchers.Main) {
                        updateAudioList(localAudios)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erreur: ${e.localizedMessage}")
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "Erreur: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    if (!firstLoad && downloadedAudios.isNotEmpty()) showNewAudioNotification(downloadedAudios.size)
                }
            } finally {
                // Runs on every exit: normal end, early return or exception. A waiting pass, here
                // or in the service, can then start.
                AudioForegroundService.syncMutex.unlock()
            }
        }
    }


    /**
     * Called on the main thread by every shown caller, so the file existence checks below run on
     * that thread.
     */
    internal fun updateAudioList(data: List<AudioPrincipal>) {
        progressBar.visibility = View.GONE


        val baseDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC)

        val filteredData = data.mapNotNull { audio ->
            val folderName = "${audio.date_publication}_${audio.langue_principale}".replace(" ", "_")
            val audioDir = File(baseDir, folderName)

            val audioFilePath = File(audioDir, "audio_${audio.langue_principale}.webm")

            if (!audioFilePath.exists()) {
                Log.d("AudioFilter", "Fichier principal introuvable : $folderName")
                return@mapNotNull null
            }

            // For example, a record listing sous-audios "en" and "de" where only
            // sous_audio_en.webm exists is kept with just "en". A record with no main file is
            // dropped entirely.
            val validSousAudios = audio.sous_audios.filter { sa ->
                val saFilePath = File(audioDir, "sous_audio_${sa.langue_locale}.webm")
                val exists = saFilePath.exists()
                if (!exists) {
                    Log.d("AudioFilter", "Sous-audio introuvable : ${sa.langue_locale} dans $folderName")
                }
                exists
            }

            audio.copy(sous_audios = validSousAudios)
        }

        if (filteredData.isEmpty()) {
            recyclerView.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
            Log.d("AudioFilter", "Aucun audio disponible localement")
        } else {
            recyclerView.visibility = View.VISIBLE
            tvEmpty.visibility = View.GONE
        }

        // On met à jour la liste
        val diffCallback = AudioDiffCallback(audioList.toList(), filteredData)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // The list is refilled before dispatching, so the adapter already reads the new data when
        // it receives the change notifications.
        audioList.clear()
        audioList.addAll(filteredData)
        diffResult.dispatchUpdatesTo(adapter)
    }

    private fun startPeriodicAudioCheck() {
        refreshJob?.cancel()
        // fetchAudios starts its own coroutine in lifecycleScope, so this loop neither waits for
        // it nor cancels it when refreshJob is cancelled. A fetch started while another runs waits
        // for it. The first pass runs at once, so every resume triggers a fetch.
        refreshJob = lifecycleScope.launch {
            while (isActive && isActivityVisible) {
                if (isOnline()) {
                    Log.d("AudioSync", "🔁 Vérification périodique de nouveaux audios...")
                    fetchAudios()
                } else {
                    Log.d("AudioSync", "⛔ Pas de connexion — vérification annulée")
                }
                // The delay is 300000 ms. Because it suspends, cancelling refreshJob during the
                // wait ends the loop without another pass.
                delay(5 * 60 * 1000) // toutes les 5 min
            }
        }
    }

    /**
     * Called with the number of audios one pass downloaded. The fixed id 1001 makes each call
     * replace the previous notification, so the text shows the latest pass's count, not a running
     * total.
     */
    internal fun showNewAudioNotification(count: Int) {
        val channelId = "new_audio_channel"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call. For an existing channel id, the platform keeps
            // the importance and vibration settings the user or the first call set; later calls do
            // not change them.
            val channel = NotificationChannel(
                channelId,
                "Nouveaux Audios",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications de nouveaux audios"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 300, 200, 300)
                enableLights(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("from_notification", true)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time. FLAG_IMMUTABLE gives the explicit mutability flag that API 31 and
        // later require.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_audio)
            .setContentTitle("🟢 Nouveaux audios disponibles")
            .setContentText("Il y a $count nouveaux audios à écouter.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Son + Vibration + LED
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setVibrate(longArrayOf(0, 300, 200, 300))
            .build()

        notificationManager.notify(1001, notification)
    }
    /**
     * Rebuilds the JSON that fetchAudios writes and compares it as a string. The saved file was
     * written in the same key order, and Android's JSONObject keeps insertion order, so the
     * strings match only when every field and the order of sous_audios are the same. A meta.json
     * trimmed by updateMetaJsonAfterSousAudioDelete differs from any record that still lists the
     * removed sous-audio.
     */
    private fun isMetaDataDifferent(localMetaFile: File, remoteAudio: AudioPrincipal): Boolean {
        if (!localMetaFile.exists()) return true // pas encore téléchargé

        return try {
            val localJson = JSONObject(localMetaFile.readText())
            val remoteJson = JSONObject().apply {
                put("id", remoteAudio.id)
                put("langue_principale", remoteAudio.langue_principale)
                put("date_publication", remoteAudio.date_publication)
                put("sous_audios", JSONArray().apply {
                    remoteAudio.sous_audios.forEach { sa ->
                        put(
                            JSONObject().apply {
                                put("id", sa.id)
                                put("audio_principal_id", sa.audio_principal_id)
                                put("langue_locale", sa.langue_locale)
                                put("couleur", sa.couleur)
                                put("fichier_sous_audio", sa.fichier_sous_audio)
                            }
                        )
                    }
                })
            }

            // Compare les deux JSON
            localJson.toString() != remoteJson.toString()
        } catch (e: Exception) {
            // En cas d'erreur de lecture/parsing, considère que les données sont différentes
            true
        }
    }

    /**
     * One API call returns both lists: for each deactivated main audio its whole folder is
     * deleted, and each deactivated sous-audio removes one file. Any exception, including from the
     * network call, is only logged, and deletions made before it stay done.
     */
    suspend fun purgeDeactivatedAudios(context: Context) {
        try {
            val response = RetrofitClient.api.getAudiosDesactivesFull()
            // The storage directory is looked up after the API call, so a missing directory ends
            // the purge only once the response has arrived.
            val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: return

            var countMainDeleted = 0
            var countSousDeleted = 0

            // 1️⃣ Suppression des dossiers audio principaux
            response.data.audios_desactives.forEach { audio ->
                val folderName = "${audio.date_publication}_${audio.langue_principale}".replace(" ", "_")
                val folder = File(baseDir, folderName)
                if (folder.exists()) {
                    Log.d("AudioSync", "🗑️ Suppression dossier audio principal désactivé : ${folder.name}")
                    folder.deleteRecursively()
                    countMainDeleted++
                }
            }

            // 2️⃣ Suppression des sous-audios désactivés
            response.data.sous_audios_desactives.forEach { sousAudio ->
                // Extraire le nom du fichier du chemin
                val fileName = sousAudio.fichier_sous_audio.substringAfterLast("/")

                // Construire le chemin dossier local équivalent
                val serverFolderPath = sousAudio.fichier_sous_audio.substringBeforeLast("/")
                // For example, "sous_audios/a/b/x.webm" gives the file name "x.webm" and the local
                // folder "a_b". The file is deleted only when both the folder and that file exist.
                val folderName = serverFolderPath.substringAfter("sous_audios/").replace("/", "_")
                val folder = File(baseDir, folderName)

                if (folder.exists()) {
                    val file = File(folder, fileName)
                    if (file.exists()) {
                        Log.d("AudioSync", "🗑️ Suppression sous-audio désactivé : ${file.name} dans ${folder.name}")
                        file.delete()
                        countSousDeleted++

                        // Mettre à jour le meta.json si besoin
                        updateMetaJsonAfterSousAudioDelete(folder, fileName)
                    }
                }
            }

            if (countMainDeleted == 0 && countSousDeleted == 0) {
                Log.d("AudioSync", "ℹ️ Aucun audio principal ou sous-audio désactivé à purger.")
            } else {
                Log.d("AudioSync", "✅ Purge terminée : $countMainDeleted dossier(s) principal(aux), $countSousDeleted sous-audio(s) supprimé(s)")
            }

        } catch (e: Exception) {
            Log.e("AudioSync", "Erreur purge audios désactivés: ${e.localizedMessage}")
        }
    }

    /**
     * Entries are matched by the last path segment of fichier_sous_audio, so
     * "sous_audios/a/b/x.webm" in meta.json matches a deleted "x.webm". All other entries keep
     * their order, and the other keys are left unchanged.
     */
    private fun updateMetaJsonAfterSousAudioDelete(folder: File, deletedFileName: String) {
        val metaFile = File(folder, "meta.json")
        if (!metaFile.exists()) return

        try {
            val json = JSONObject(metaFile.readText())
            val sousArray = json.getJSONArray("sous_audios")
            val newArray = JSONArray()

            // On filtre pour enlever le sous-audio supprimé
            for (i in 0 until sousArray.length()) {
                val sa = sousArray.getJSONObject(i)
                val fileName = sa.getString("fichier_sous_audio").substringAfterLast("/")
                if (fileName != deletedFileName) {
                    newArray.put(sa)
                }
            }

            // On remet à jour la section sous_audios
            json.put("sous_audios", newArray)

            // On écrit le nouveau meta.json
            metaFile.writeText(json.toString())
            Log.d("AudioSync", "📄 meta.json mis à jour dans ${folder.name}")
        } catch (e: Exception) {
            // A parse or write error is only logged; meta.json is not rewritten after the error.
            Log.e("AudioSync", "Erreur mise à jour meta.json: ${e.localizedMessage}")
        }
    }

}
