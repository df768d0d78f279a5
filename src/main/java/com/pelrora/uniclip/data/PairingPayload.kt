package com.pelrora.uniclip.data

import kotlinx.serialization.Serializable

/** The desktop's pairing QR code: its address and the Base64 shared secret. */
@Serializable
data class PairingPayload(
    val ip: String? = null,
    val port: Int? = null,
    val secret: String
)
