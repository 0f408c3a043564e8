/*
 * Pairs a success flag with one object holding the deactivated-audio lists.
 */
package com.normevex.alertaudioapp.model

data class AudioDesactiveResponse(
    val success: Boolean,
    val data: AudioDesactiveData
)
