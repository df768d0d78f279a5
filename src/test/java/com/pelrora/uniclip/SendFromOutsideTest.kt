package com.pelrora.uniclip

import desktop.DesktopPeer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shell.Phone

@RunWith(RobolectricTestRunner::class)
class SendFromOutsideTest {
    private val phone = Phone()
    private val peer: DesktopPeer = phone.pairedPeer()

    @After
    fun close() {
        phone.close()
        peer.stop(100)
    }

    private fun connectedApp() {
        phone.launch()
        phone.until { phone.service?.isConnected?.value == true }
    }

    private fun assertPeerGets(text: String) = assertEquals(text, phone.nextContent(peer))

    @Test
    fun notificationActionSendsTheClipboard() {
        connectedApp()
        phone.copy("from the notification")
        phone.notificationAction("Send to Mac")
        assertPeerGets("from the notification")
    }

    @Test
    fun shareSheetStartsTheServiceAndSendsTheSharedText() {
        phone.share("shared while the app is closed")
        assertPeerGets("shared while the app is closed")
    }

    @Test
    fun textSelectionSendsTheSelectedText() {
        connectedApp()
        phone.select("selected words")
        assertPeerGets("selected words")
    }

    @Test
    fun quickSettingsTileSendsTheClipboard() {
        connectedApp()
        phone.copy("from the tile")
        phone.tile()
        assertPeerGets("from the tile")
    }

    @Test
    fun copyIsSentWhileAccessibilityServiceIsOn() {
        connectedApp()
        phone.accessibilityOn()
        phone.copy("copied in another app")
        assertPeerGets("copied in another app")
    }

    @Test
    fun emptyShareSendsNothing() {
        connectedApp()
        phone.share("")
        phone.settle(1000)
        assertTrue(peer.received.isEmpty())
        assertTrue(phone.service!!.clipHistory.value.isEmpty())
    }
}
