/*
 * Forwards an active license key unchanged to the client's sendLicense.
 */
package com.pelrora.uniclip.service

import com.pelrora.uniclip.network.ClipWebSocketClient

fun ClipWebSocketClient.sendActiveLicense(activeKey: String) {
    sendLicense(activeKey)
}
