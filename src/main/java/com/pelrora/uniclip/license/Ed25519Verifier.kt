package com.pelrora.uniclip.license

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Ed25519 signature check with the JDK's EdDSA provider; any bad input verifies as false. */
object Ed25519Verifier {
    // X.509 SubjectPublicKeyInfo header for a raw 32-byte Ed25519 key (OID 1.3.101.112)
    private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    fun verify(data: ByteArray, publicKey: ByteArray, signature: ByteArray): Boolean {
        return try {
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_PREFIX + publicKey))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(data)
                verify(signature)
            }
        } catch (e: Exception) {
            false
        }
    }
}
