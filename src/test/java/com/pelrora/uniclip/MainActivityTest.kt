package com.pelrora.uniclip

import com.pelrora.uniclip.data.PairingRepository
import com.pelrora.uniclip.service.ClipStatus
import com.pelrora.uniclip.ui.theme.DarkUniPalette
import com.pelrora.uniclip.ui.theme.ThemeMode
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shell.Phone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()
    private val repository = PairingRepository(phone.app)

    @After
    fun close() = phone.close()

    @Test
    fun launchShowsPairingScreenWhileUnpaired() {
        phone.launch()
        assertTrue(phone.texts().contains("Pair Device"))
        assertTrue(phone.texts().contains("PASTE PAIRING CODE MANUALLY"))
    }

    @Test
    fun launchShowsMainScreenOncePairedAndSendAddsHistoryThatClearEmpties() {
        val peer = phone.pairedPeer()
        phone.launch()
        phone.until { "Connected to Mac" in phone.texts() }
        phone.copy("note for the Mac")
        phone.tap("Send clipboard to Mac")
        phone.until { phone.service!!.clipHistory.value.isNotEmpty() }
        assertEquals(ClipStatus.SENT, phone.service!!.clipHistory.value.single().status)
        assertTrue("note for the Mac" in phone.texts())
        phone.tap("Clear")
        assertTrue(phone.service!!.clipHistory.value.isEmpty())
        assertFalse("note for the Mac" in phone.texts())
        peer.stop()
    }

    @Test
    fun themeChoiceIsStoredAndApplied() {
        runBlocking { repository.savePairing("127.0.0.1", 0, ByteArray(32)) }
        phone.launch()
        phone.tap("Settings")
        phone.tap("Dark")
        assertEquals(ThemeMode.DARK, runBlocking { repository.themeMode.first() })
        val image = phone.activity.get().composeHost!!.render()
        val pixel = org.jetbrains.skia.Bitmap.makeFromImage(image).getColor(2, image.height - 2)
        assertEquals(DarkUniPalette.bg.value.toLong() ushr 32, pixel.toLong() and 0xFFFFFFFFL)
    }

    @Test
    fun badLicenseKeyShowsTheErrorAndStaysFree() {
        runBlocking { repository.savePairing("127.0.0.1", 0, ByteArray(32)) }
        phone.launch()
        phone.tap("Settings")
        phone.tap("Enter Key")
        phone.type("UC1.not-a-key")
        phone.tap("Activate")
        assertTrue(phone.texts().toString(), "Invalid key format. Keys start with UC1." in phone.texts())
        assertTrue("License: UniClip Free" in phone.texts())
    }

    @Test
    fun unpairReturnsToPairingScreenAndLaterSendsAreNotPaired() {
        val peer = phone.pairedPeer()
        phone.launch()
        phone.until { "Connected to Mac" in phone.texts() }
        phone.tap("Settings")
        phone.tap("Unpair Mac")
        phone.tap("Disconnect")
        phone.until { "Pair Device" in phone.texts() }
        assertNull(runBlocking { repository.pairingInfo.first() })
        phone.until { phone.service!!.webSocketClient == null }
        var result: String? = null
        phone.service!!.sendExplicitClip("after unpair") { _, message -> result = message }
        phone.until { result != null }
        assertEquals("Not paired", result)
        assertNull(peer.received.poll(1, TimeUnit.SECONDS))
        peer.stop()
    }

    @Test
    fun serviceLogLinesShowInTheLogListAndCopyLogsCopiesThem() {
        runBlocking { repository.savePairing("127.0.0.1", ServerSocket(0).use { it.localPort }, ByteArray(32)) }
        phone.launch()
        phone.accessibilityOn()
        phone.copy("copied text")
        phone.until { "Clipboard changed, syncing to Mac" in phone.texts() }
        phone.tap("Copy Logs")
        assertTrue("Clipboard changed, syncing to Mac" in phone.clipboardText()!!.lines())
    }

    @Test
    fun helpDialogOpensAndClosesAndOtherWaysListExpands() {
        runBlocking { repository.savePairing("127.0.0.1", 0, ByteArray(32)) }
        phone.launch()
        phone.tap("Connection Guide")
        assertTrue("How UniClip works" in phone.texts())
        phone.tap("Close")
        assertFalse("How UniClip works" in phone.texts())
        phone.tap("Other ways to send")
        assertTrue(phone.texts().containsAll(listOf("Text selection menu", "Share sheet", "Quick Settings tile")))
    }
}
