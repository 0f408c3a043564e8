package com.normevex.alertaudioapp.model

import com.google.gson.annotations.SerializedName

// Modèle pour les audios principaux
data class AudioPrincipal(
    val id: Int,
    @SerializedName("fichier_audio") val fichier_audio: String,
    @SerializedName("langue_principale") val langue_principale: String,
    @SerializedName("date_publication") val date_publication: String,
    val etat: Int,
    @SerializedName("sous_audios") val sous_audios: List<SousAudio>
)
