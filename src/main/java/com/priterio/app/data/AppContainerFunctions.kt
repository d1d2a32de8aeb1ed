@file:JvmName("AppContainerKt")

package com.priterio.app.data

import kotlinx.coroutines.flow.first
import okhttp3.Interceptor

// Reports the server's "X-Server-Now" time together with the request's round trip in milliseconds.
internal fun clockSync() = Interceptor { chain ->
    val start = System.nanoTime()
    val response = chain.proceed(chain.request())
    // Integer division drops the fraction, so 1,500,000 ns counts as 1 ms.
    val elapsedMs = (System.nanoTime() - start) / 1_000_000
    response.header("X-Server-Now")?.toLongOrNull()?.let { ServerClock.observe(it, elapsedMs) }
    response
}

suspend fun AppContainer.restoreSession() {
    val session = sessionStore.session.first()
    // With no stored session, both tokens are cleared.
    tokens.access = session?.accessToken
    tokens.refresh = session?.refreshToken
}
