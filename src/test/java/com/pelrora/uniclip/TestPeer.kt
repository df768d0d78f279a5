package com.pelrora.uniclip

import com.pelrora.uniclip.data.PairingRepository
import desktop.DesktopPeer
import java.net.ServerSocket
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import shell.Phone

/** A desktop peer on a free local port, with the app already paired to it. */
fun Phone.pairedPeer(): DesktopPeer {
    val port = ServerSocket(0).use { it.localPort }
    val peer = DesktopPeer(port, ByteArray(32).also(SecureRandom()::nextBytes)) {}
    peer.start()
    runBlocking { PairingRepository(app).savePairing("127.0.0.1", port, peer.secret) }
    return peer
}

/** Runs the phone until [peer] has received an event, and gives that event's content. */
fun Phone.nextContent(peer: DesktopPeer): String? {
    until { peer.received.isNotEmpty() }
    return peer.received.poll()["content"]?.jsonPrimitive?.content
}
