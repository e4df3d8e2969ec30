/*
 * RootShell through su: a script's output and exit code come back, and its file is readable and
 * writable by its owner alone.
 */
package com.belvetec.ang.root

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RootShellTest {
    @Test
    fun runsTheScriptAsRootAndReturnsItsCodeAndOutput() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(RootShell.Result(0, "hello\n0\n"), RootShell.runScript(context, "ok.sh", "echo hello; id -u"))
        assertEquals(3, RootShell.runScript(context, "fail.sh", "echo no >&2; exit 3").code)
        val file = File(context.filesDir, "sys_cache/ok.sh").toPath()
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
    }
}
