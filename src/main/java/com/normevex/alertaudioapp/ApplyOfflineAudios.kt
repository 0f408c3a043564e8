package com.normevex.alertaudioapp

import android.view.View
import com.normevex.alertaudioapp.model.AudioPrincipal

/**
 * Affiche la liste locale ou un message si vide.
 */
fun MainActivity.applyOfflineAudios(localAudios: List<AudioPrincipal>) {
    // Hides the list and shows the offline message. A non-empty list goes through updateAudioList.
    if (localAudios.isEmpty()) {
        tvEmpty.text = "Aucun audio disponible hors ligne"
        tvEmpty.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    } else {
        updateAudioList(localAudios)
    }
}
