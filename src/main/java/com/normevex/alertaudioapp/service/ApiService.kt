/*
 * Retrofit implements these suspend GET calls, each path joining the base URL, and the reply
 * decodes into the return type.
 */
package com.normevex.alertaudioapp.service

import com.normevex.alertaudioapp.model.AudioDesactiveResponse
import com.normevex.alertaudioapp.model.AudioResponse
import retrofit2.http.GET

interface ApiService {
    @GET("api/audios/audio-by-sous-audio")
    suspend fun getAudios(): AudioResponse

    @GET("api/audios/audios-sous-audio/desactives/full")
    suspend fun getAudiosDesactivesFull(): AudioDesactiveResponse
}
