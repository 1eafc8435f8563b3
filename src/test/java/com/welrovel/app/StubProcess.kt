/*
 * Starts a separate java process running a single-file source program on a free loopback port,
 * blocks until that port accepts connections, then publishes the address in the welrovel.server
 * system property. get and post send plain HTTP requests to it and return the body even for error
 * statuses. close clears the property and destroys the process, so wrapping it in use keeps later
 * tests from finding the property set.
 */
package com.welrovel.app

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/**
 * Runs stubs/StubServer.java, the backend stand-in, in its own JVM on a free loopback port and
 * points the app at it through the welrovel.server setting. [props] are passed to the server as
 * -D flags (e.g. "welrovel.update.version_code=47").
 */
class StubProcess(vararg props: String) : AutoCloseable {
    /**
     * Port 0 makes the OS choose a free port; the socket is closed at once so the child process
     * can bind the same port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process: Process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path) + props.map { "-D$it" } +
            listOf("stubs/StubServer.java", "$port"),
    ).redirectErrorStream(true).redirectOutput(File("target/stub-$port.log")).start()

    init {
        val deadline = System.currentTimeMillis() + 60_000
        // Polls every 200 ms until a connection succeeds; check stops early if the child has
        // exited or 60 seconds have passed.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start" }
            Thread.sleep(200)
        }
        // Set only after the server answers, so code reading the property never gets an address
        // that is not yet listening.
        System.setProperty("welrovel.server", url)
    }

    fun get(path: String): String = request("GET", path, null)

    fun post(path: String, body: String = "{}"): String = request("POST", path, body)

    private fun request(method: String, path: String, body: String?): String {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // For status 400 and above inputStream throws, so the error stream is read instead; a null
        // stream yields an empty string.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return stream?.use { it.readBytes().decodeToString() }.orEmpty()
    }

    override fun close() {
        System.clearProperty("welrovel.server")
        process.destroy()
    }
}
