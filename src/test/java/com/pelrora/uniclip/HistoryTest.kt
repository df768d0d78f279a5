package com.pelrora.uniclip

import com.pelrora.uniclip.service.ClipStatus
import com.pelrora.uniclip.service.ClipSyncForegroundService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Test
    fun historyKeepsTheFiveNewestTrimmedClipsWithoutDuplicates() {
        val controller = Robolectric.buildService(ClipSyncForegroundService::class.java).create()
        val service = controller.get()
        listOf("a", "b", "c", "d", "e", "f").forEach { service.addToHistory(it, isIncoming = false) }
        service.addToHistory("  c \n", isIncoming = true)
        service.addToHistory("   ", isIncoming = true)
        assertEquals(listOf("c", "f", "e", "d", "b"), service.clipHistory.value.map { it.content })
        assertEquals(ClipStatus.RECEIVED, service.clipHistory.value.first().status)
        controller.destroy()
    }
}
