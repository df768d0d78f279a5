/*
 * Shows a long toast telling the user the Mac is serving another device.
 */
package com.pelrora.uniclip.service

import android.widget.Toast

fun ClipSyncForegroundService.showDeviceBusyToast() {
    Toast.makeText(
        applicationContext,
        "UniClip Free: Mac is connected to another device",
        Toast.LENGTH_LONG
    ).show()
}
