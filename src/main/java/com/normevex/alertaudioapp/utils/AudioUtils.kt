/*
 * Keeps one process-wide ExoPlayer and a few playback fields, downloads audio files from remote
 * URLs, and hands batches of them to the system download service or to a share chooser. Playback
 * only ever reads files already stored in the app's external Music folder, so the suspend download
 * helpers are meant to run before playOrResume for the same file name. The player, the current
 * URL, the language and the URL-to-language map live in this singleton and are shared by every
 * caller. The blocking network work runs on the IO dispatcher; starting the share chooser switches
 * back to Main.
 */
package com.normevex.alertaudioapp.utils

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.getSystemService
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AudioUtils {
    // The system property alertaudio.storage_url points it at another server, such as stubs/.
    val BASE_URL: String = System.getProperty("alertaudio.storage_url", "https://audio-service.example/")
    private const val STORAGE_PREFIX = "storage/"

    fun getPlayer(): ExoPlayer? = player
    fun setPlayer(player: ExoPlayer?) {
        this.player = player
    }

    private var player: ExoPlayer? = null
    /**
     * Set by setLangueForUrl and by a reloading playOrResume, and cleared by stop.
     */
    private var currentUrl: String? = null
    private var currentLangue: String = ""
    /**
     * Filled only when playOrResume receives a non-null language; entries are never removed.
     */
    private val langueParUrl = mutableMapOf<String, String>()

    // Construction d’URL complète depuis un chemin relatif
    fun buildUrl(relativePath: String): String {
        // Exactly one leading slash is dropped, so "/clips/a.webm" and "clips/a.webm" both give
        // BASE_URL followed by "storage/clips/a.webm".
        return BASE_URL + STORAGE_PREFIX + relativePath.removePrefix("/")
    }

    fun setLangueForUrl(url: String, langue: String) {
        currentUrl = url
        currentLangue = langue
    }

    fun getCurrentLangue(): String = currentLangue

    fun isCurrentAudio(url: String): Boolean {
        // Gives false when there is no player or no media item loaded, since null never equals the
        // string.
        val current = player?.currentMediaItem?.localConfiguration?.uri?.toString()
        return current == url
    }

    fun isPlaying(): Boolean = player?.isPlaying == true
    fun pause() = player?.pause()
    fun resume() = player?.play()
    fun stop() {
        player?.stop()
        // The player object is kept for reuse; only the remembered URL is forgotten.
        currentUrl = null
    }
    fun playLocalFile(context: Context, file: File) {
        Log.d("AudioPlay", "Lecture du fichier local: ${file.absolutePath}")
        // The player is built lazily on first use, so the context only matters for that first
        // call.
        if (player == null) {
            player = ExoPlayer.Builder(context).build()
        }

        player?.apply {
            // The player is stopped and emptied before the new item is loaded, prepared and
            // started.
            stop()
            clearMediaItems()

            val mediaItem = MediaItem.fromUri(file.toUri())
            setMediaItem(mediaItem)
            prepare()
            play()
        }
    }
    fun isCurrentFile(file: File): Boolean {
        val currentUri = player?.currentMediaItem?.localConfiguration?.uri
        val fileUri = file.toUri()
        val result = currentUri == fileUri
        Log.d("AudioPlay", "isCurrentFile? $result (current=$currentUri, file=$fileUri)")
        return result
    }
    suspend fun downloadFile(fileUrl: String, destinationFile: File) {
        withContext(Dispatchers.IO) {
            // The flag is set only once the stream opens, so a failure while connecting leaves any
            // earlier file at the destination untouched.
            var written = false
            try {
                Log.d("AudioDownload", "Téléchargement de: $fileUrl vers ${destinationFile.absolutePath}")
                URL(fileUrl).openStream().use { input ->
                    written = true
                    destinationFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                Log.d("AudioDownload", "Téléchargement terminé: ${destinationFile.name}")
            } catch (e: Exception) {
                Log.e("AudioDownload", "Erreur de téléchargement: ${e.localizedMessage}")
                // What this call began to write goes, and the caller's pass ends before meta.json.
                if (written) destinationFile.delete()
                // Rethrown so the coroutine caller sees the failure.
                throw e
            }
        }
    }
    fun playOrResume(context: Context, url: String, langue: String? = null) {
        // A null language keeps any earlier mapping for this URL.
        langue?.let { langueParUrl[url] = it }
        if (player == null) {
            player = ExoPlayer.Builder(context).build()
        }

        val musicDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        // Only the last path segment is used, so ".../storage/x/b.webm" looks for "b.webm"; that
        // name must match the one the file was saved under.
        val fileName = url.substringAfterLast("/")
        // There is no streaming fallback: if the file is missing, nothing plays, though the player
        // may already have been built.
        val localFile = File(musicDir, fileName).takeIf { it.exists() } ?: run {
            Log.e("AudioUtils", "Fichier non disponible localement : $fileName")
            return
        }

        val mediaItem = MediaItem.fromUri(localFile.toUri())

        Log.d("AudioUtils", "Lecture depuis fichier local: ${localFile.absolutePath}")

        // Resuming happens only for the same file in STATE_READY; an ended or stopped item is
        // reloaded and starts from the beginning.
        if (isCurrentFile(localFile)) {
            if (player?.playbackState == Player.STATE_READY) {
                resume()
                return
            }
        }

        player?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            play()
        }

        // Only reached on the reload path; a plain resume leaves currentUrl as it was.
        currentUrl = url
    }
    // ✅ Téléchargement anticipé silencieux
    suspend fun preDownloadAudioIfNeeded(
        context: Context,
        url: String,
        fileName: String
    ): Boolean = withContext(Dispatchers.IO) {
        val musicDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        val localFile = File(musicDir, fileName)
        try {
            // Any existing file counts as downloaded, whatever its size; a failed download leaves none.
            if (localFile.exists()) {
                Log.d("AudioUtils", "Fichier déjà téléchargé : $fileName")
                return@withContext true
            }

            URL(url).openStream().use { input ->
                localFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            Log.d("AudioUtils", "Fichier téléchargé : $fileName")
            // Unlike downloadFile, failures are reported as false rather than thrown.
            true
        } catch (e: Exception) {
            e.printStackTrace()
            localFile.delete()
            false
        }
    }


    // ✅ Téléchargement de plusieurs audios
    fun downloadMultipleAudiosToMusic(
        context: Context,
        urls: List<String>,
        fileNames: List<String>
    ) {
        // Throws if the download service cannot be obtained.
        val dm = context.getSystemService<DownloadManager>()!!
        urls.forEachIndexed { i, url ->
            val request = DownloadManager.Request(url.toUri())
            // A missing name falls back to the index, so the third URL without a name becomes
            // "audio_2.webm".
            val name = fileNames.getOrNull(i) ?: "audio_$i.webm"
            request.setTitle(name)
            // These go to the shared public Music folder, not the app-specific folder playOrResume
            // reads from.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, name)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setMimeType("audio/*")
            // Each enqueue returns at once; the download ids are not kept.
            dm.enqueue(request)
        }
    }
    suspend fun shareMultipleRemoteAudios(
        context: Context,
        urls: List<String>,
        fileNames: List<String>
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Downloads run one after another into the cache dir; the first failure aborts the
            // share and returns false, and files already written stay there.
            val files = urls.mapIndexed { index, url ->
                val file = File(context.cacheDir, fileNames.getOrNull(index) ?: "audio_$index.webm")
                URL(url).openStream().use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                file
            }

            // The chooser activity is started on the main thread.
            withContext(Dispatchers.Main) {
                val uris = files.map {
                    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
                }
                val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                    type = "audio/*"
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    // The read grant lets the receiving app open the content URIs.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(shareIntent, "Partager les audios"))
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
