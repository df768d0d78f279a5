package com.pelrora.uniclip

import com.pelrora.uniclip.data.PairingRepository
import com.pelrora.uniclip.license.LicenseManager
import com.pelrora.uniclip.service.ClipStatus
import com.pelrora.uniclip.service.HistoryItem
import desktop.DesktopPeer
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import shell.Phone

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val phone = Phone()
    private val peers = mutableListOf<DesktopPeer>()

    @After
    fun close() {
        phone.close()
        peers.forEach { it.stop(100) }
    }

    private fun connected() = phone.service?.isConnected?.value == true

    private fun peerAt(port: Int, secret: ByteArray) = DesktopPeer(port, secret) {}.also { peers += it; it.start() }

    private fun connectedPeer() = phone.pairedPeer().also { peers += it; phone.launch(); phone.until(condition = ::connected) }

    @Test
    fun clipFromTheDesktopLandsOnTheClipboardAndInHistoryWithoutEcho() {
        val peer = connectedPeer()
        phone.accessibilityOn()
        peer.sendClip("from the desktop")
        phone.until { phone.clipboardText() == "from the desktop" }
        assertEquals(HistoryItem("from the desktop", true, ClipStatus.RECEIVED), phone.service!!.clipHistory.value.first())
        phone.resume()
        assertNull(peer.received.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun messageThatDoesNotOpenIsDropped() {
        val peer = connectedPeer()
        peer.broadcast("bm90IGEgc2VhbGVkIG1lc3NhZ2U=")
        peer.sendClip("sealed")
        phone.until { phone.clipboardText() == "sealed" }
        assertEquals(listOf("sealed"), phone.service!!.clipHistory.value.map { it.content })
    }

    @Test
    fun clipCopiedWhileOfflineIsSentOnceConnected() {
        val port = ServerSocket(0).use { it.localPort }
        val secret = ByteArray(32) { 7 }
        runBlocking { PairingRepository(phone.app).savePairing("127.0.0.1", port, secret) }
        phone.launch()
        phone.service!!.syncClipboard("copied offline")
        phone.settle(500)
        val peer = peerAt(port, secret)
        assertEquals("copied offline", phone.nextContent(peer))
        phone.until { phone.service!!.clipHistory.value.any { it.content == "copied offline" && it.status == ClipStatus.SENT } }
    }

    @Test
    fun explicitSendToAnUnreachableDesktopFails() {
        val port = ServerSocket(0).use { it.localPort }
        runBlocking { PairingRepository(phone.app).savePairing("127.0.0.1", port, ByteArray(32)) }
        phone.launch()
        phone.service!!.sendExplicitClip("nobody home")
        phone.until(10_000) { phone.service!!.clipHistory.value.isNotEmpty() }
        assertEquals(ClipStatus.FAILED, phone.service!!.clipHistory.value.single().status)
        assertEquals("Could not reach Mac", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reconnectsAfterTheDesktopRestarts() {
        val peer = connectedPeer()
        peer.stop(100)
        phone.until { !connected() }
        val restarted = peerAt(peer.port, peer.secret)
        phone.until(condition = ::connected)
        phone.service!!.sendExplicitClip("after restart")
        assertEquals("after restart", phone.nextContent(restarted))
    }

    @Test
    fun deviceLimitShowsTheBusyToastAndBacksOffOnceDropped() {
        val peer = connectedPeer()
        peer.sendDeviceLimit()
        phone.until { ShadowToast.getTextOfLatestToast() == "UniClip Free: Mac is connected to another device" }
        phone.until { !connected() }
        phone.settle(3000)
        assertFalse(connected())
    }

    @Test
    fun licenseSyncWithABadKeyStaysFree() {
        val peer = connectedPeer()
        val toasts = ShadowToast.shownToastCount()
        peer.sendLicense("UC1.garbage.key")
        phone.settle(1000)
        assertFalse(LicenseManager.getInstance(phone.app).isPro.value)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun discoveryUpdatesTheStoredAddressAndReconnects() {
        val secret = ByteArray(32) { 3 }
        runBlocking { PairingRepository(phone.app).savePairing("127.0.0.1", ServerSocket(0).use { it.localPort }, secret) }
        phone.launch()
        val moved = peerAt(ServerSocket(0).use { it.localPort }, secret)
        phone.mdns("127.0.0.1", moved.port)
        phone.until(condition = ::connected)
        assertEquals(moved.port, runBlocking { PairingRepository(phone.app).pairingInfo.first() }!!.port)
    }

    @Test
    fun proximityPausingDisconnectsWhileTheBeaconIsAway() {
        connectedPeer()
        phone.beacon(true)
        phone.service!!.bleProximityManager.setGatingEnabled(true)
        phone.settle(500)
        assertEquals(true, connected())
        phone.beacon(false)
        phone.until { !connected() }
        phone.beacon(true)
        phone.until(condition = ::connected)
    }
}
