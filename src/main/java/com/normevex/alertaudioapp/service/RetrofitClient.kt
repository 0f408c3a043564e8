package com.normevex.alertaudioapp.service

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Must end with '/', or Retrofit's baseUrl throws. The system property alertaudio.api_url points
     * it at another server, such as the stand-in in stubs/.
     */
    private val BASE_URL = System.getProperty("alertaudio.api_url", "https://api.audio-backend.example/")

    /**
     * Built once, on first access, then shared.
     */
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
