/*
 * Shows one card per AudioPrincipal in a RecyclerView, with Play, Pause and Stop buttons, a seek
 * bar and timer, one coloured button per sub-audio, and a share button. Audio files are looked up
 * under the app's external music folder, in a subfolder named from the date and main language. All
 * playback goes through the single player behind AudioUtils. The adapter keeps two shared fields,
 * the playing row and an optional sub-audio path, which every click updates before it rebinds the
 * row that was playing before. A bind rebuilds each row from those fields, and the player carries
 * at most one listener that this adapter added.
 */
package com.normevex.alertaudioapp.adapter

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.normevex.alertaudioapp.R
import com.normevex.alertaudioapp.model.AudioPrincipal
import com.normevex.alertaudioapp.utils.AudioUtils
import java.io.File

/**
 * A currentlyPlayingPosition of -1 means no row is playing; any other value indexes items.
 */
class AudioAdapter(
    private val items: List<AudioPrincipal>,
    private var currentlyPlayingPosition: Int = -1 // Audio principal en cours
) : RecyclerView.Adapter<AudioAdapter.AudioVH>() {
/**
 * Absolute path of the sub-audio chosen on the playing row; null means that row's main audio.
 * Stop, the end of playback, and Play on another row clear it.
 */
private var currentlyPlayingSubAudioPath: String? = null
// The listener of the latest tap; a new tap takes it off the player before adding its own.
private var playerListener: Player.Listener? = null

inner class AudioVH(v: View) : RecyclerView.ViewHolder(v) {
    val tvDate: TextView = v.findViewById(R.id.tvDate)
    val tvStatus: TextView = v.findViewById(R.id.tvStatus)
    val btnPlay: ImageButton = v.findViewById(R.id.btnPlay)
    val btnPause: ImageButton = v.findViewById(R.id.btnPause)
    val btnStop: ImageButton = v.findViewById(R.id.btnStop)
    val seekBar: SeekBar = v.findViewById(R.id.seekBar)
    val tvTimer: TextView = v.findViewById(R.id.tvTimer)
    val llLangs: LinearLayout = v.findViewById(R.id.llColors)
    val btnShare: ImageButton = v.findViewById(R.id.btnShare)
}

override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioVH {
    val v = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_card, parent, false)
    return AudioVH(v)
}

override fun getItemCount() = items.size

/**
 * This runs whenever a row scrolls in or notifyItemChanged hits it, so all listeners are replaced
 * and the row is rebuilt from the two shared fields.
 */
override fun onBindViewHolder(h: AudioVH, position: Int) {
    val audio = items[position]
    val ctx = h.itemView.context
    val baseDir = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC)

    // Example: date "a b" with language "fr" gives folder "a_b_fr"; spaces are replaced across the
    // whole name.
    val folderName = "${audio.date_publication}_${audio.langue_principale}".replace(" ", "_")
    val audioDir = File(baseDir, folderName)
    val mainAudioFile = File(audioDir, "audio_${audio.langue_principale}.webm")

    // --- RESET ---
    h.tvDate.text = audio.date_publication
    // A recycled holder may still show another row's state, so every widget is set back to idle
    // first.
    h.tvStatus.visibility = View.GONE
    h.seekBar.progress = 0
    h.seekBar.max = 100
    h.seekBar.isEnabled = true
    h.tvTimer.text = "00:00 / 00:00"
    h.btnStop.visibility = View.GONE
    h.btnPause.visibility = View.GONE
    h.btnPlay.visibility = View.VISIBLE // <--- assure que PLAY est visible au départ

    // --- SYNC avec la position en cours ---
    if (position == currentlyPlayingPosition) {
        // A stored sub-audio path takes precedence over this row's main file. The path belongs to
        // the row at currentlyPlayingPosition.
        val fileToTrack = currentlyPlayingSubAudioPath?.let { File(it) } ?: mainAudioFile
        // The tracking loop only runs while AudioUtils reports this file as current, so a row
        // whose file isn't loaded stays at zero.
        trackSeekBar(h, fileToTrack)
    }

    // --- PLAY ---
    h.btnPlay.setOnClickListener {
        // Only this row's own paused sub-audio is resumed; another row's gives way to this main audio.
        if (currentlyPlayingPosition != h.adapterPosition) currentlyPlayingSubAudioPath = null
        val fileToPlay = currentlyPlayingSubAudioPath?.let { File(it) } ?: mainAudioFile

        if (!fileToPlay.exists()) {
            Toast.makeText(ctx, "Fichier introuvable localement", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }

        // --- Si c'est une nouvelle lecture, reset l'ancienne ---
        val old = currentlyPlayingPosition
        // adapterPosition is read at click time, so the value stays right after rows shift.
        currentlyPlayingPosition = h.adapterPosition
        // Rebinding the old row resets it to idle because its position no longer matches.
        if (old != -1 && old != currentlyPlayingPosition) notifyItemChanged(old)

        // --- Lecture ---
        if (AudioUtils.isCurrentFile(fileToPlay)) {
            AudioUtils.resume()
            trackSeekBar(h, fileToPlay)
        } else {
            // For a new file, tracking starts from the STATE_READY callback below, once the
            // duration is known.
            AudioUtils.playLocalFile(ctx, fileToPlay)
        }

        h.tvStatus.text = "${fileToPlay.name} — Lecture en cours"
        h.tvStatus.setTextColor(Color.GREEN)
        h.tvStatus.visibility = View.VISIBLE
        h.btnStop.visibility = View.VISIBLE
        h.btnPause.visibility = View.VISIBLE
        h.btnPlay.visibility = View.GONE // <--- PLAY caché pendant lecture

        // updateUiState replaces the status text set just above with its own name-based text.
        updateUiState(h)

        // ExoPlayer listener
        val exo = AudioUtils.getPlayer() ?: return@setOnClickListener
        // Removing the earlier listener keeps one adapter listener on the shared player, so an
        // older row's callback can't reset this row.
        playerListener?.let(exo::removeListener)
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> trackSeekBar(h, fileToPlay)
                    // Clearing both fields at the end means no row is resynced on its next bind.
                    Player.STATE_ENDED -> {
                        currentlyPlayingSubAudioPath = null
                        currentlyPlayingPosition = -1
                        resetUi(h)
                    }
                }
            }
        }.also { playerListener = it })
    }

    // --- PAUSE ---
    h.btnPause.setOnClickListener {
        // The shared fields are kept, so a later Play on this row finds the same file current and
        // resumes it.
        AudioUtils.pause()
        h.btnPause.visibility = View.GONE
        h.btnPlay.visibility = View.VISIBLE // <--- affiche PLAY quand pause
        updateUiState(h)
    }

    // --- STOP ---
    h.btnStop.setOnClickListener {
        // With the fields cleared, a later Play on any row loads its main file from the start.
        AudioUtils.stop()
        currentlyPlayingSubAudioPath = null
        currentlyPlayingPosition = -1
        resetUi(h)
    }

    // --- SOUS AUDIOS ---
    h.llLangs.removeAllViews()
    audio.sous_audios.forEach { sa ->
        val btn = android.widget.ImageButton(ctx).apply {
            // Size and margins are raw pixels, not dp.
            layoutParams = LinearLayout.LayoutParams(70, 70).apply {
                setMargins(8, 0, 8, 0)
            }
            background = ContextCompat.getDrawable(ctx, R.drawable.circle_bg)
            // Color.parseColor throws IllegalArgumentException if couleur is not a colour string
            // such as "#RRGGBB", and the bind fails.
            backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor(sa.couleur))
            setOnClickListener {
                val sousFile = File(audioDir, "sous_audio_${sa.langue_locale}.webm")
                if (!sousFile.exists()) {
                    Toast.makeText(ctx, "Sous-audio introuvable localement", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // The path is stored before playback so that updateUiState and a later rebind of
                // this row show and track the sub-audio.
                currentlyPlayingSubAudioPath = sousFile.absolutePath
                // As for Play, the row that was playing is rebound to the idle state.
                val old = currentlyPlayingPosition
                currentlyPlayingPosition = h.adapterPosition
                if (old != -1 && old != currentlyPlayingPosition) notifyItemChanged(old)

                if (AudioUtils.isCurrentFile(sousFile)) {
                    AudioUtils.resume()
                    trackSeekBar(h, sousFile)
                } else {
                    AudioUtils.playLocalFile(ctx, sousFile)
                }

                h.tvStatus.text = "${sa.langue_locale} — Lecture en cours"
                h.tvStatus.setTextColor(Color.GREEN)
                h.tvStatus.visibility = View.VISIBLE
                h.btnStop.visibility = View.VISIBLE
                h.btnPlay.visibility = View.GONE
                h.btnPause.visibility = View.VISIBLE

                updateUiState(h)

                val exo = AudioUtils.getPlayer() ?: return@setOnClickListener
                playerListener?.let(exo::removeListener)
                exo.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            Player.STATE_READY -> trackSeekBar(h, sousFile)
                            Player.STATE_ENDED -> {
                                currentlyPlayingSubAudioPath = null
                                currentlyPlayingPosition = -1
                                resetUi(h)
                            }
                        }
                    }
                }.also { playerListener = it })
            }
        }
        h.llLangs.addView(btn)
    }

    // --- SHARE ---
    h.btnShare.setOnClickListener {
        // Only sub-audios present on disk are offered; the main audio is never shared.
        val filesToShare = audio.sous_audios
            .mapNotNull { sa ->
                File(audioDir, "sous_audio_${sa.langue_locale}.webm").takeIf { it.exists() }
            }

        if (filesToShare.isEmpty()) {
            Toast.makeText(ctx, "Aucun fichier à partager", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }

        val tempDir = File(ctx.cacheDir, "share_temp")
        // Emptying the folder keeps copies from earlier shares from piling up in the cache.
        if (!tempDir.exists()) tempDir.mkdirs()
        else tempDir.listFiles()?.forEach { it.delete() } // nettoie le dossier

        val fakeMp3Files = filesToShare.map { originalFile ->
            val fakeFile = File(tempDir, originalFile.name.replace(".webm", ".mp3"))
            originalFile.copyTo(fakeFile, overwrite = true)
            fakeFile
        }

        // The authority must match a FileProvider that covers cacheDir/share_temp, or
        // getUriForFile throws IllegalArgumentException.
        val uris = fakeMp3Files.map { file ->
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        }

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "audio/mp3"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            // The read grant lets the app the user picks open these content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        ctx.startActivity(Intent.createChooser(intent, "Partager les audios"))
    }
}

// -------------------- Helpers --------------------
private fun updateUiState(h: AudioVH) {
    // playWhenReady, as isPlaying stays false until the new file is loaded, right after Play.
    val playing = AudioUtils.getPlayer()?.playWhenReady == true
    // The sub-audio file name comes first, then the playing row's main language, then "Audio"; a
    // path ending in sous_audio_en.webm shows "sous_audio_en.webm — Lecture en cours".
    val name = currentlyPlayingSubAudioPath?.let { File(it) }?.name
        ?: if (currentlyPlayingPosition != -1) items[currentlyPlayingPosition].langue_principale else "Audio"

    h.tvStatus.text = "$name — ${if (playing) "Lecture en cours" else "En pause"}"
    // Orange marks the paused state.
    h.tvStatus.setTextColor(if (playing) Color.GREEN else Color.parseColor("#FFA500"))

    // Toggle Play / Pause
    h.btnPlay.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
    h.btnStop.visibility = View.VISIBLE
    h.tvStatus.visibility = View.VISIBLE
}

/**
 * Only the widgets are reset; callers clear the shared fields and the player themselves.
 */
private fun resetUi(h: AudioVH) {
    h.tvStatus.text = ""
    h.tvStatus.visibility = View.GONE
    h.seekBar.progress = 0
    h.tvTimer.text = "00:00 / 00:00"
    h.btnPlay.visibility = View.VISIBLE
    h.btnPause.visibility = View.GONE
    h.btnStop.visibility = View.GONE
}

/**
 * Each call posts a new loop on the main thread. The loop stops itself when the file is no longer
 * current or the player is not playing, so a paused row keeps its last values.
 */
private fun trackSeekBar(h: AudioVH, file: File) {
    val exo = AudioUtils.getPlayer() ?: return
    val handler = Handler(Looper.getMainLooper())

    val tick = object : Runnable {
        override fun run() {
            if (!AudioUtils.isCurrentFile(file)) {
                handler.removeCallbacks(this)
                return
            }
            val current = exo.currentPosition
            val total = exo.duration
            if (total > 0) {
                // Example: 30000 ms of 120000 ms gives 25 on the 0–100 bar; multiplying first
                // keeps integer division from dropping to 0. The total > 0 check skips ticks while
                // the duration is still unknown.
                h.seekBar.progress = ((current * 100) / total).toInt()
                h.tvTimer.text = "${formatTime(current)} / ${formatTime(total)}"
            }
            // The loop polls every 500 ms while audio plays.
            if (AudioUtils.isPlaying()) handler.postDelayed(this, 500)
            else handler.removeCallbacks(this)
        }
    }
    handler.post(tick)
}

/**
 * Example: 125000 ms gives 125 s, shown as "02:05". Minutes don't roll into hours, so 3700000 ms
 * shows "61:40".
 */
private fun formatTime(ms: Long): String {
    val s = ms / 1000
    val m = s / 60
    val sec = s % 60
    return String.format("%02d:%02d", m, sec)
}
}
