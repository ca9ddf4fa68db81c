package vip.medie.mplayer

import java.io.File

/**
 * The local stand-in playlist host, guide host and Xtream panel (stubs/StubServer.java), started once per test
 * JVM on a free port. Its requests are logged to a file under target/ as path, User-Agent and Referer.
 */
object StubServer {
    private val log = File("target").apply { mkdirs() }.let { File.createTempFile("stub-requests", ".log", it) }
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/StubServer.java", "0", log.path
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    val base: String = process.inputStream.bufferedReader().readLine()
        ?.removePrefix("listening ") ?: error("stubs/StubServer.java did not start")

    fun url(path: String) = base + path

    /** Requests so far, oldest first: path (with query), User-Agent, Referer; "-" for a missing header. */
    fun requests(): List<Triple<String, String, String>> = log.readLines().map { line ->
        line.split('\t').let { Triple(it[0], it.getOrElse(1) { "-" }, it.getOrElse(2) { "-" }) }
    }
}
