package com.priterio.app.data

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/// The server's wall clock, compensated for latency (half the RTT).
/// The first sample sets the offset; later ones go into a 3:1 EMA.
object ServerClock {
    private val offsetMs = AtomicLong(0L) // serverNow = deviceNow + offsetMs
    private val samples = AtomicInteger(0)

    fun observe(serverNow: Long, rttMillis: Long) {
        // Zero or negative server stamps are ignored, leaving the offset unchanged.
        if (serverNow <= 0) return
        val rtt = rttMillis.coerceAtLeast(0L)
        // Assumes the server stamp was taken mid-trip: 10000 - (9950 - 100/2) = 100 ms offset.
        val sample = serverNow - (System.currentTimeMillis() - rtt / 2)
        offsetMs.set(if (samples.get() == 0) sample else (offsetMs.get() * 3 + sample) / 4)
        samples.incrementAndGet()
    }

    fun now(): Long = System.currentTimeMillis() + offsetMs.get()
}
