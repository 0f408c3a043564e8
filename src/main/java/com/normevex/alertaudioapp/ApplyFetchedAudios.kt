/*
 * Refreshes the main screen after a fetch. It hides the progress bar and shows the remote list,
 * then announces any downloaded audios with a notification and a banner.
 */
package com.normevex.alertaudioapp

import android.view.View
import com.normevex.alertaudioapp.model.AudioPrincipal

/**
 * Met à jour la liste distante et signale les audios téléchargés.
 */
internal fun MainActivity.applyFetchedAudios(
    remoteAudios: List<AudioPrincipal>,
    downloadedAudios: List<AudioPrincipal>
) {
    progressBar.visibility = View.GONE
    updateAudioList(remoteAudios)

    if (downloadedAudios.isNotEmpty()) {
        val count = downloadedAudios.size
        if (count > 0) {
            showNewAudioNotification(count)
            // For example, 3 downloads shows "🟢 3 nouveaux audios ajoutés".
            bannerNewAudios.text = "🟢 $count nouveaux audios ajoutés"
            bannerNewAudios.visibility = View.VISIBLE
        }
        // The banner hides itself 5000 ms later through a callback posted on its view.
        bannerNewAudios.postDelayed({ bannerNewAudios.visibility = View.GONE }, 5000)
    } else {
        bannerNewAudios.visibility = View.GONE
    }
}
