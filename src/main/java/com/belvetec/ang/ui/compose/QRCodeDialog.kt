/*
 * Shows a share link's QR code bitmap in a dialog with a close button.
 */
package com.belvetec.ang.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * Fits the caller's bitmap to the dialog's width in a square box, described for accessibility by
 * the share_qr_code string. The close button and a tap outside both call onDismiss, so the caller
 * decides when the dialog stops showing. Nothing here builds or changes the bitmap.
 */
@Composable
fun QRCodeDialog(bitmap: Bitmap, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
        text = {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.share_qr_code),
                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            )
        },
    )
}
