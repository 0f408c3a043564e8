/*
 * A disabled audio reduced to its file name and its sub-audio items.
 */
package com.normevex.alertaudioapp.model

data class DisabledAudioItem(
    val fichier_audio: String,
    val sous_audios: List<SousAudioItem>
)
