package com.normevex.alertaudioapp.model

/**
 * Mutable fields feed equals and hashCode, so pausing changes this item's equality.
 */
data class AudioItem(
    val date: String, // Date de l'alerte
    val audioResId: Int, // ID de la ressource audio
    var lastPosition: Int = 0, // Position de la dernière lecture
    var isPaused: Boolean = false // Indique si l'audio est en pause
)
