/*
 * The app's VpnService: a start builds the tun interface and hands the link and fd to the tunnel
 * engine; a stop or the service's end stops it. status publishes each change.
 */
package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.util.LogUtil
import engine.TunnelEngine
import kotlinx.coroutines.flow.MutableStateFlow

enum class TunnelStatus { Stopped, Running, Failed }

class TunnelVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val link = intent?.getStringExtra(EXTRA_LINK)
        if (link != null) {
            startTunnel(link)
        } else {
            stopTunnel(TunnelStatus.Stopped)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun startTunnel(link: String) {
        stopTunnel(TunnelStatus.Stopped)
        try {
            val fd = Builder()
                .setSession("Belvetec")
                .addAddress("10.10.14.1", 32)
                .addRoute("0.0.0.0", 0)
                .establish() ?: throw IllegalStateException("VPN permission not granted")
            tun = fd
            TunnelEngine.start(link, fd.fd)
            status.value = TunnelStatus.Running
        } catch (e: Exception) {
            LogUtil.e("com.belvetec.ang", "Tunnel start failed", e)
            stopTunnel(TunnelStatus.Failed)
        }
    }

    private fun stopTunnel(result: TunnelStatus) {
        TunnelEngine.stop()
        tun?.close()
        tun = null
        status.value = result
    }

    override fun onDestroy() {
        if (tun != null) stopTunnel(TunnelStatus.Stopped)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_LINK = "link"
        val status = MutableStateFlow(TunnelStatus.Stopped)

        /** Starts the tunnel for the link, or stops it when the link is null. */
        fun command(context: Context, link: String?) {
            context.startService(Intent(context, TunnelVpnService::class.java).putExtra(EXTRA_LINK, link))
        }
    }
}
