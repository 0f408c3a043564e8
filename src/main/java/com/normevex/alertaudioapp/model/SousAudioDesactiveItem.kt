package com.normevex.alertaudioapp.model

/**
 * Property names equal the JSON keys Gson fills; dates stay raw strings, never parsed.
 */
data class SousAudioDesactiveItem(
    val id: Int,                   // ✅ Identifiant du sous-audio
    val audio_principal_id: Int,   // ✅ ID de l'audio principal associé
    val langue_locale: String,     // ✅ Langue du sous-audio
    val couleur: String,           // ✅ Couleur associée
    val fichier_sous_audio: String,// ✅ Nom du fichier audio
    val etat: Int,                 // ✅ État du sous-audio
    val created_at: String,        // ✅ Date de création
    val updated_at: String         // ✅ Date de mise à jour
)
