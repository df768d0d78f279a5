package com.pelrora.uniclip.service

import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.view.accessibility.AccessibilityEvent

/** Automatic background sync: while enabled, each newly copied text is passed to the sync service. */
class ClipboardAccessibilityService : AccessibilityService() {
    private var clipboard: ClipboardManager? = null

    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        if (!text.isNullOrEmpty()) {
            ClipSyncForegroundService.logToUI("Clipboard changed, syncing to Mac")
            ClipSyncForegroundService.sync(text)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        clipboard = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).also {
            it.addPrimaryClipChangedListener(clipListener)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        clipboard?.removePrimaryClipChangedListener(clipListener)
        super.onDestroy()
    }
}
