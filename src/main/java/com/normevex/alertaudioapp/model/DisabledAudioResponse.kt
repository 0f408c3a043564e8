/*
 * Success flag with disabled audios given directly as a list, not wrapped.
 */
package com.normevex.alertaudioapp.model

data class DisabledAudioResponse(
    val success: Boolean,
    val data: List<DisabledAudioItem>
)
