package com.garrinia.desktop.connection

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Runs stubs/elm327 on a free port of 127.0.0.1 with the state in stubs/elm327/car.json. */
class Elm327Stub : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/elm327/elm327_stub.py", "stubs/elm327/car.json", "--port", "0")
        .redirectErrorStream(true).start()
    /** Each command the stand-in received, as "[link] header command". */
    val lines = CopyOnWriteArrayList<String>()
    val port: Int

    init {
        val reader = process.inputStream.bufferedReader()
        port = reader.readLine().substringAfterLast(':').toInt()
        thread(isDaemon = true) { reader.forEachLine { lines.add(it) } }
    }

    override fun close() = process.destroy()
}

fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
