/*
 * Shared by the tests: the stub servers with the pairing base pointed at them, a wait that runs
 * the main looper, the clipboard, and a shadow of VpnService.Builder in place of the tun device.
 */
package com.belvetec.ang

import android.content.ClipData
import android.content.ClipboardManager
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import stubs.StubServers
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The stub servers start on first access. The pairing base property is set at that moment, so any
 * code that reads rvv.pairing.base must run after stub has been touched.
 */
val stub: StubServers by lazy {
    StubServers(0, 3).also { System.setProperty("rvv.pairing.base", "https://localhost:${it.port()}${StubServers.PAIR}") }
}

fun subLink(name: String) = "https://localhost:${stub.port()}/sub/$name"

fun link(name: String, port: Int = 1) = "vless://id@localhost:$port?security=tls#$name"

/**
 * Each pass advances the main looper by step, where ZERO runs only tasks already due. It then
 * sleeps 10 ms of real time for background threads before running check. The body always runs once
 * before the first check. The 15-second limit is wall-clock time, not looper time.
 */
fun until(step: Duration = Duration.ZERO, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    do {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(10)
    } while (!check())
}

private val clipboard get() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!

/**
 * The getter returns the first clip item's text, or null when there is no clip. The setter stores
 * plain text with an empty label.
 */
var clip: String?
    get() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
    set(value) = clipboard.setPrimaryClip(ClipData.newPlainText("", value))

/**
 * addAddress and addRoute record nothing and return the builder for chaining. establish returns a
 * descriptor on a new temp file opened read-write.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @field:RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
