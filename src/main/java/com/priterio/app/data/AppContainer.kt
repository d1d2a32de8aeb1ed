/*
 * Builds the network stack once: a shared token holder, an authorized Retrofit API and the
 * repository that uses them. Two OkHttp clients are made; the raw one only adds clock sync, while
 * the authorized one attaches the current access token, hands 401 responses to
 * RefreshAuthenticator built on the raw API, syncs the clock and logs request lines.
 */
package com.priterio.app.data

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

class AppContainer(internal val sessionStore: SessionStore) {
    val tokens = TokenHolder()
    val api: PriterioApi

    val repository: PriterioRepository

    init {
        val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            explicitNulls = false
        }
        val rawClient = OkHttpClient.Builder()
            .addNetworkInterceptor(clockSync())
            .build()
        // rawApi must exist before the authorized client, since its authenticator calls through it
        // and so bypasses the token header and the authenticator itself.
        val rawApi = createApi(json, rawClient)
        val authClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokens.access
                // With a null or blank token the request goes out unchanged.
                val request = if (!token.isNullOrBlank()) {
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                } else {
                    chain.request()
                }
                chain.proceed(request)
            }
            .authenticator(RefreshAuthenticator(tokens, rawApi, sessionStore))
            .addNetworkInterceptor(clockSync())
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
        api = createApi(json, authClient)
        repository = PriterioRepository(api, sessionStore, tokens)
    }

    private fun createApi(json: Json, client: OkHttpClient): PriterioApi =
        Retrofit.Builder()
            .baseUrl(backendUrl("https://shop.example/api/"))
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(PriterioApi::class.java)

}
