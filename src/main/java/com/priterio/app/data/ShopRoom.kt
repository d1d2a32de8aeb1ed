/*
 * Start registers its listeners before connecting, and the room join is tied to each connect so it
 * survives reconnection; stop ends the connection and drops every listener.
 */
package com.priterio.app.data

import android.os.Handler
import android.os.Looper
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * غرفهٔ زندهٔ فروشگاه — Socket.IO.
 * socket.emit("join","shop") + listen "dealSold" → onSold(auctionId) روی thread اصلی.
 */
class ShopRoom(private val onSold: (String) -> Unit) {
    private val main = Handler(Looper.getMainLooper())

    private val socket: Socket = IO.socket(
        backendUrl("https://backend.example".trimEnd('/')),
        IO.Options().apply { reconnection = true; forceNew = true }
    )

    fun start() {
        // Runs on every connect, including automatic reconnects, so the room is rejoined each
        // time.
        socket.on(Socket.EVENT_CONNECT) { socket.emit("join", SHOP_ROOM) }
        socket.on("dealSold") { args ->
            val d = args.firstOrNull() as? JSONObject ?: return@on
            val id = d.optString("auctionId").trim()
            // Blank or whitespace-only ids are dropped before posting.
            if (id.isNotEmpty()) main.post { onSold(id) }
        }
        socket.connect()
    }

    fun stop() {
        socket.disconnect()
        socket.off()
    }

    private companion object {
        const val SHOP_ROOM = "shop"
    }
}
