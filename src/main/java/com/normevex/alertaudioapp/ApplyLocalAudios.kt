/*
 * Replaces the main list with the local audios, or shows a message when there are none.
 */
package com.normevex.alertaudioapp

import android.view.View
import com.normevex.alertaudioapp.model.AudioPrincipal

/**
 * Applique la liste des audios locaux à l’UI
 */
internal fun MainActivity.applyLocalAudios(localAudios: List<AudioPrincipal>) {
    // On empty input, the current list and the progress bar are left untouched.
    if (localAudios.isEmpty()) {
        tvEmpty.visibility = View.VISIBLE
        tvEmpty.text = "Aucun audio disponible"
    } else {
        tvEmpty.visibility = View.GONE
        audioList.clear()
        audioList.addAll(localAudios)
        // The whole list was replaced, so every row is redrawn.
        adapter.notifyDataSetChanged()
        progressBar.visibility = View.GONE
    }
}
