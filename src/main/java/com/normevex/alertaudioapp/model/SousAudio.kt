/*
 * Holds one sub-audio record that Gson fills from JSON keys matching each property name.
 */
package com.normevex.alertaudioapp.model

import com.google.gson.annotations.SerializedName

data class SousAudio(
    val id: Int,
    val audio_principal_id: Int,
    @SerializedName("langue_locale")
    val langue_locale: String,
    val couleur: String,
    @SerializedName("fichier_sous_audio")
    val fichier_sous_audio: String
)
