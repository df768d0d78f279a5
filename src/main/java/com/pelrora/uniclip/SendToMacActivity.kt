package com.pelrora.uniclip

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pelrora.uniclip.service.ClipSyncForegroundService

/**
 * No screen of its own: sends the shared text, the selected text, or (from the notification action
 * and the Quick Settings tile) the phone's clipboard to the Mac, then finishes.
 */
class SendToMacActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_PROCESS_TEXT -> intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            else -> clipboardText()
        }
        if (text.isNullOrEmpty()) {
            finish()
        } else if (ClipSyncForegroundService.getInstance() != null) {
            ClipSyncForegroundService.sendExplicit(text) { _, _ -> finish() }
        } else {
            startForegroundService(
                Intent(this, ClipSyncForegroundService::class.java)
                    .setAction(ClipSyncForegroundService.ACTION_SEND_CLIP)
                    .putExtra(ClipSyncForegroundService.EXTRA_CLIP_TEXT, text)
            )
            finish()
        }
    }
}
