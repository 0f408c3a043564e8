/*
 * Carries one JSON field, fichier_sous_audio, which Gson fills by matching the property name.
 */
package com.normevex.alertaudioapp.model

data class SousAudioItem(
    val fichier_sous_audio: String
)
