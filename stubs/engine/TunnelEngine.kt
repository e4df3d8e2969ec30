/*
 * Stand-in for the tunnel engine, a native library that can't be had here. start and stop only
 * record the running link and the tun fd, so no traffic is forwarded; delay measures the TCP
 * connect time to the link's host and port, -1 when it can't connect.
 */
package engine

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

object TunnelEngine {
    @Volatile
    var running: Pair<String, Int>? = null
        private set

    fun start(link: String, fd: Int) {
        running = link to fd
    }

    fun stop() {
        running = null
    }

    fun delay(link: String): Long = try {
        val uri = URI(link)
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(uri.host, uri.port), 3_000) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        -1
    }
}
