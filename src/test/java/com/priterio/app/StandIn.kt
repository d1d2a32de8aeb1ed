package com.priterio.app

/**
 * Starts the backend stand-in (stubs/backend/server.js) once per test JVM and points the app's
 * hosts at it through the "priterio.backend" setting. The codes that it prints where an SMS or
 * e-mail would go are kept in system properties, which every Robolectric sandbox shares.
 */
object StandIn {
    fun start(): String {
        synchronized(System.getProperties()) {
            System.getProperty("priterio.backend")?.let { return it }
            val process = ProcessBuilder("node", "stubs/backend/server.js", "0").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val lines = process.inputStream.bufferedReader()
            val url = lines.readLine()?.substringAfter("listening on ", "")?.trim()
            require(!url.isNullOrEmpty()) { "the stand-in did not start" }
            Thread {
                lines.forEachLine { line ->
                    // "[code] <purpose> <target> <code>"
                    val parts = line.split(' ')
                    if (parts.size == 4 && parts[0] == "[code]") System.setProperty("standin.${parts[1]}.${parts[2]}", parts[3])
                }
            }.apply { isDaemon = true }.start()
            System.setProperty("priterio.backend", url)
            return url
        }
    }

    /** The last code sent for [purpose] to [target], waiting a moment for the server's line. */
    fun code(target: String, purpose: String = "otp"): String {
        repeat(50) {
            System.getProperty("standin.$purpose.$target")?.let { return it }
            Thread.sleep(100)
        }
        error("no $purpose code for $target")
    }

    /** A fresh Iranian mobile number, so each test has its own account. */
    fun newMobile(): String = "09" + (100_000_000 + (Math.random() * 899_999_999).toLong())
}

/** Starts the stand-in before the first test, so every Application the tests build points at it. */
class StandInListener : org.junit.runner.notification.RunListener() {
    override fun testRunStarted(description: org.junit.runner.Description?) {
        StandIn.start()
    }
}
