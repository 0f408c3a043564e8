/*
 * Holds deactivated main audios and deactivated sub-audios as two separate lists.
 */
package com.normevex.alertaudioapp.model

data class AudioDesactiveData(
    val audios_desactives: List<AudioDesactiveItem>,
    val sous_audios_desactives: List<SousAudioDesactiveItem>
)
