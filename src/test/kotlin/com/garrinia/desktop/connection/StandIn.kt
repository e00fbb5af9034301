package com.garrinia.desktop.connection

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Runs a stand-in from stubs/ with python3; its first line names the port it listens on. */
class StandIn(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder("python3", *args).redirectErrorStream(true).start()
    /** Each further line it printed: for the ELM327 stand-in, "[link] header command". */
    val lines = CopyOnWriteArrayList<String>()
    val port: Int

    init {
        val reader = process.inputStream.bufferedReader()
        port = reader.readLine().substringAfterLast(':').toInt()
        thread(isDaemon = true) { reader.forEachLine { lines.add(it) } }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** The ELM327 stand-in on a free port of 127.0.0.1, with the state in stubs/elm327/car.json. */
fun elm327StandIn() = StandIn("stubs/elm327/elm327_stub.py", "stubs/elm327/car.json", "--port", "0")

fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
