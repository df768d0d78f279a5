package com.pelrora.uniclip.data

import kotlinx.serialization.Serializable

/** One message on the link; type "device_limit" and "license_sync" are control messages. */
@Serializable
data class ClipboardEvent(
    val content: String,
    val timestamp: Long,
    val deviceName: String,
    val type: String = "clipboard",
    val licenseKey: String? = null
)
