/*
 * Wraps one Socket.IO connection: start registers the join-on-connect handler and three event
 * listeners before connecting, and stop disconnects and then removes every listener. Each event
 * passes through deliver, which turns its first JSON argument into a RoomUpdate.
 */
package com.priterio.app.data

import android.os.Handler
import android.os.Looper
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * پل Socket.IO اتاق یک مزایده. پس از اتصال `join` را می‌فرستد و پیام‌های
 * `attend`، `bid` و `auctionEnded` را به [onUpdate] (روی نخ اصلی) می‌دهد.
 */
class AuctionRoom(
    private val auctionId: String,
    private val onUpdate: (RoomUpdate) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val socket: Socket = IO.socket(
        backendUrl("https://api.example".trimEnd('/')),
        IO.Options().apply {
            reconnection = true
            // forceNew gives each room its own connection, so stopping one room leaves others
            // open.
            forceNew = true
        },
    )

    fun start() {
        socket.on(Socket.EVENT_CONNECT) {
            // Runs on every connect, including automatic reconnects, so the room is rejoined after
            // a drop.
            socket.emit("join", auctionId)
        }
        socket.on("attend") { args -> deliver("attend", args) }
        socket.on("bid") { args -> deliver("bid", args) }
        socket.on("auctionEnded") { args -> deliver("auctionEnded", args) }
        socket.connect()
    }

    fun stop() {
        socket.disconnect()
        socket.off()
    }

    private fun deliver(name: String, args: Array<Any?>) {
        // Events without a JSONObject first argument are dropped.
        val data = args.firstOrNull() as? JSONObject ?: return
        val update = RoomUpdate(
            endTime = when {
                // endTime wins over time; {time: 5} yields 5, and neither key yields 0.
                data.has("endTime") -> data.optLong("endTime")
                data.has("time") -> data.optLong("time")
                else -> 0L
            },
            finishPrice = when {
                data.has("finishPrice") -> data.optDouble("finishPrice")
                data.has("price") -> data.optDouble("price")
                else -> 0.0
            },
            closed = name == "auctionEnded" || data.optBoolean("isClosed"),
            bid = name == "bid",
            attendeesCount = if (data.has("attendeesCount") && !data.isNull("attendeesCount"))
                data.optInt("attendeesCount") else null,
        )
        main.post { onUpdate(update) }
    }
}
