/*
 * Starts a command with stderr merged into stdout, collects its output on a reader thread, and
 * waits up to the timeout before killing it, which leaves a non-zero exit code. A command that
 * cannot start throws from ProcessBuilder.start.
 */
package com.belvetec.ang.root

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object RootProcessRunner {
    class Outcome(val code: Int, val output: String)

    fun run(command: List<String>, timeoutMs: Long): Outcome {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = StringBuffer()
        val reader = thread {
            runCatching { process.inputStream.bufferedReader().forEachLine { output.appendLine(it) } }
        }
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly().waitFor()
        }
        reader.join(1_000)
        return Outcome(process.exitValue(), output.toString())
    }
}
