/*
 * One deactivated main audio: its file, language, dates, state and its own sub-audio list.
 */
package com.normevex.alertaudioapp.model

data class AudioDesactiveItem(
    val id: Int,
    val fichier_audio: String,
    val langue_principale: String,
    val date_publication: String,
    val etat: Int,
    val created_at: String,
    val updated_at: String,
    val sous_audios: List<SousAudioDesactiveItem>
)
