package com.pelrora.uniclip.data

/** The stored pairing with the desktop; an empty ip (address not yet known) is not paired. */
data class PairingInfo(
    val ip: String,
    val port: Int,
    val secret: ByteArray
) {
    val isPaired: Boolean get() = ip.isNotBlank() && secret.isNotEmpty()

    // By content, so the pairing read again after an unrelated setting changes counts as the same.
    override fun equals(other: Any?) =
        other is PairingInfo && ip == other.ip && port == other.port && secret.contentEquals(other.secret)

    override fun hashCode() = (ip.hashCode() * 31 + port) * 31 + secret.contentHashCode()
}
