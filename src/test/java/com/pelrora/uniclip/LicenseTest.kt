package com.pelrora.uniclip

import com.pelrora.uniclip.license.Ed25519Verifier
import com.pelrora.uniclip.license.LicenseManager
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val url = Base64.getUrlEncoder().withoutPadding()

    private fun rejection(key: String) =
        LicenseManager.getInstance(RuntimeEnvironment.getApplication()).verify(key).exceptionOrNull()!!.message!!

    @Test
    fun verifyRejectsEachKindOfBadKey() {
        val payload = url.encodeToString("""{"email":"a@b.c","tier":"pro","issuedAt":1}""".toByteArray())
        assertEquals("Invalid key format. Keys start with UC1.", rejection("UC2.$payload.sig"))
        assertEquals("Malformed license payload", rejection("UC1.%%%.sig"))
        assertTrue(rejection("UC1.${url.encodeToString("not json".toByteArray())}.sig").startsWith("Unable to parse license JSON"))
        assertEquals("Signature must be 64 bytes", rejection("UC1.$payload.${url.encodeToString(ByteArray(10))}"))
        assertTrue(rejection("UC1.$payload.${url.encodeToString(ByteArray(64))}").startsWith("Cryptographic signature check failed"))
    }

    @Test
    fun ed25519AcceptsAGoodSignatureAndRefusesAChangedMessage() {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val rawPublicKey = pair.public.encoded.takeLast(32).toByteArray()
        val message = "UNICLIP-LIC-V1.payload".toByteArray()
        val signature = Signature.getInstance("Ed25519").run { initSign(pair.private); update(message); sign() }
        assertTrue(Ed25519Verifier.verify(message, rawPublicKey, signature))
        assertFalse(Ed25519Verifier.verify("UNICLIP-LIC-V1.payloaD".toByteArray(), rawPublicKey, signature))
        assertFalse(Ed25519Verifier.verify(message, ByteArray(5), signature))
    }
}
