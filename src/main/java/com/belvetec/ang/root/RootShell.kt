/*
 * Runs a script as root by writing it to a file under the app's files directory and executing it
 * through su with a timeout. runScript prepares the file, and exec runs it and turns exit codes or
 * exceptions into a Result, where only code 0 is success.
 */
package com.belvetec.ang.root

import android.content.Context
import com.belvetec.ang.util.LogUtil
import java.io.File

object RootShell {
    data class Result(val code: Int, val output: String) {
        val success: Boolean
            get() = code == 0
    }

    fun runScript(context: Context, name: String, script: String): Result {
        val dir = File(context.filesDir, "sys_cache").apply { mkdirs() }
        val file = File(dir, name)
        file.writeText(script)
        // Removing read access for everyone, then granting it to the owner, leaves the owner alone
        // able to read the script.
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.setWritable(false, false)
        file.setWritable(true, true)
        // Single-quote the path for the shell, escaping any embedded single quotes
        return exec("timeout -s TERM -k 2 25 sh '" + file.absolutePath.replace("'", "'\\''") + "'")
    }

    private fun exec(command: String, timeoutSeconds: Long = 30): Result {
        return try {
            // The 30 s default becomes 30000 ms; the script's 25 s limit plus the 2 s kill grace
            // ends first.
            val outcome = RootProcessRunner.run(
                listOf("su", "-c", command),
                timeoutSeconds * 1_000L,
            )
            Result(code = outcome.code, output = outcome.output)
                .also { result ->
                    if (!result.success) {
                        LogUtil.w("com.example.tunnelapp", "RootShell: root command exited ${result.code}: ${result.output.trim()}")
                    }
                }
        } catch (e: Exception) {
            // Sets the interrupt flag again so callers can still see the interrupt.
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
            }
            LogUtil.e("com.example.tunnelapp", "RootShell: root command failed", e)
            // Failures return code -1, with the exception's class name as the output.
            Result(code = -1, output = e.javaClass.simpleName)
        }
    }
}
