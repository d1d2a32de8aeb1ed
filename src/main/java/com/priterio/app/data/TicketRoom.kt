/*
 * Keeps a Socket.IO connection that subscribes to one ticket and runs onChange on the main thread
 * for each "ticket" event; start opens the connection and stop closes it.
 */
package com.priterio.app.data

import android.os.Handler
import android.os.Looper
import io.socket.client.IO
import io.socket.client.Socket

class TicketRoom(private val accessToken: String?, private val watch: String, private val onChange: () -> Unit) {
    private var socket: Socket? = null
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        // With a null or blank token, start returns early and opens no socket, so stop then has
        // nothing to close.
        val token = accessToken?.takeIf { it.isNotBlank() } ?: return
        val s = IO.socket(backendUrl("https://app.example".trimEnd('/') + "/tickets"), IO.Options().apply {
            reconnection = true; forceNew = true; auth = hashMapOf("token" to token)
        })
        // Emitting on every connect, including automatic reconnects, renews the watch subscription
        // each time.
        s.on(Socket.EVENT_CONNECT) { s.emit("watch", watch) }
        // Socket.IO listeners run off the main thread, so the callback is posted to the main
        // looper.
        s.on("ticket") { main.post { onChange() } }
        s.connect()
        socket = s
    }

    fun stop() {
        socket?.disconnect(); socket?.off(); socket = null
    }
}
