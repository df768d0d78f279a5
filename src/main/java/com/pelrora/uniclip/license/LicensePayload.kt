package com.pelrora.uniclip.license

import kotlinx.serialization.Serializable

/**
 * Claims carried by a Uniclip license.
 *
 * @property v         Schema version, defaults to 1.
 * @property email     Licensed e-mail address.
 * @property tier      "pro" (case-insensitive) unlocks paid features. Anything else = free.
 * @property orderId   Optional order ID.
 * @property issuedAt  Time the license was issued.
 */
@Serializable
data class LicensePayload(
    val v: Int = 1,
    val email: String,
    val tier: String,
    val orderId: String? = null,
    val issuedAt: Long,
) {
    /**
     * Has no backing field, so it is never serialized; tiers with stray spaces, such as " pro",
     * count as free.
     */
    val isPro: Boolean get() = tier.equals("pro", ignoreCase = true)
}
