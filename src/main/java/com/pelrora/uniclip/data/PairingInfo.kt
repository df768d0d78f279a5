package com.pelrora.uniclip.data

/** The stored pairing with the desktop; an empty ip (address not yet known) is not paired. */
data class PairingInfo(
    val ip: String,
    val port: Int,
    val secret: ByteArray
) {
    val isPaired: Boolean get() = ip.isNotBlank() && secret.isNotEmpty()
}
