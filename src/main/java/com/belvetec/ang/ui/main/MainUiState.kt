/*
 * The state the main screen draws, and a delete waiting for confirmation with its saver.
 */
package com.belvetec.ang.ui.main

import android.graphics.Bitmap
import androidx.compose.runtime.saveable.Saver
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.service.TunnelStatus

/**
 * One immutable snapshot of the screen. MainViewModel changes it only by copy inside
 * _uiState.update, so each change replaces the whole object. An empty selectedGroupId stands for
 * the all-servers group that setupGroupTab always puts first. A null selectedGuid means no server
 * is chosen. shareQRCodeBitmap is set by ShareQRCode and cleared by DismissQRCodeDialog.
 */
data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val groupServers: Map<String, List<ServersCache>> = emptyMap(),
    val selectedGroupId: String = "",
    val selectedGuid: String? = null,
    val locateTarget: String? = null,
    val isRunning: Boolean = false,
    val status: TunnelStatus = TunnelStatus.Stopped,
    val doubleColumnDisplay: Boolean = false,
    val confirmRemove: Boolean = true,
    val shareQRCodeBitmap: Bitmap? = null,
)

data class ServerDeleteTarget(val guid: String, val name: String) {
    companion object {
        /**
         * A null target saves nothing. Any other target saves as a two-element list, guid first
         * and name second, and restore reads it back by index in that order. For example,
         * ServerDeleteTarget("g1", "A") becomes ["g1", "A"].
         */
        val saver = Saver<ServerDeleteTarget?, List<String>>(
            save = { target -> target?.let { listOf(it.guid, it.name) } },
            restore = { ServerDeleteTarget(it[0], it[1]) },
        )
    }
}
