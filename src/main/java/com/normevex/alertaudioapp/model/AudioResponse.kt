/*
 * Pairs a success flag with a list of main audios, each with sub-audios.
 */
package com.normevex.alertaudioapp.model

data class AudioResponse(
    val success: Boolean,
    val data: List<AudioPrincipal>
)
