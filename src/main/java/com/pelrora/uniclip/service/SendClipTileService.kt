package com.pelrora.uniclip.service

import android.content.Intent
import android.service.quicksettings.TileService
import com.pelrora.uniclip.SendToMacActivity

/** Quick Settings tile: sends the phone's clipboard to the Mac through SendToMacActivity. */
class SendClipTileService : TileService() {
    override fun onClick() {
        super.onClick()
        @Suppress("DEPRECATION")
        startActivityAndCollapse(
            Intent(this, SendToMacActivity::class.java)
                .setAction("com.pelrora.uniclip.ACTION_SYNC_CLIPBOARD")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
