// Stand-in for the desktop program (the Mac end of the link): a WebSocket server on 127.0.0.1 that
// speaks the app's wire format, Base64 of a 12-byte IV + AES-GCM ciphertext of a ClipboardEvent JSON
// under the shared secret. Run it with `bash run.sh peer [PORT]`: it prints the pairing payload and
// writes it as a QR picture, prints each clip it receives, and sends each line typed on standard
// input as a clip (`/limit` sends a device_limit event and closes the connection, `/license KEY` a
// license_sync event).
package desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class DesktopPeer(port: Int, val secret: ByteArray, private val log: (String) -> Unit = ::println) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    /** Each event the peer received and could open, as its JSON object. */
    val received = LinkedBlockingQueue<JsonObject>()

    val pairingPayload: String
        get() = buildJsonObject {
            put("ip", "127.0.0.1")
            put("port", port)
            put("secret", Base64.getEncoder().encodeToString(secret))
        }.toString()

    init {
        isReuseAddr = true
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = log("phone connected")

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = log("phone disconnected")

    override fun onMessage(conn: WebSocket, message: String) {
        val event = try {
            Json.parseToJsonElement(open(message)) as JsonObject
        } catch (e: Exception) {
            return log("dropped a message that does not open: ${e.message}")
        }
        received.put(event)
        val field = { name: String -> event[name]?.jsonPrimitive?.content }
        if (field("type") == "license_sync") {
            log("license key from ${field("deviceName")}: ${field("licenseKey")}")
        } else {
            log("clip from ${field("deviceName")}: ${field("content")}")
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) = log("error: ${ex.message}")

    override fun onStart() = log("listening on 127.0.0.1:$port")

    fun sendClip(text: String) = send(text, "clipboard", null)

    /** Sends the device_limit event, then drops the phone, as a desktop already serving another phone does. */
    fun sendDeviceLimit() {
        send("Mac is connected to another device", "device_limit", null)
        connections.forEach { it.close() }
    }

    fun sendLicense(key: String) = send("", "license_sync", key)

    private fun send(content: String, type: String, licenseKey: String?) {
        val event = buildJsonObject {
            put("content", content)
            put("timestamp", System.currentTimeMillis())
            put("deviceName", "Desktop peer")
            put("type", type)
            if (licenseKey != null) put("licenseKey", licenseKey)
        }
        broadcast(seal(event.toString()))
    }

    private fun seal(json: String): String {
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(json.toByteArray()))
    }

    private fun open(message: String): String {
        val bytes = Base64.getDecoder().decode(message.trim())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    /** Writes the pairing payload as a QR code picture. */
    fun writePairingQr(file: File) {
        val matrix = QRCodeWriter().encode(pairingPayload, BarcodeFormat.QR_CODE, 400, 400)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        file.parentFile?.mkdirs()
        ImageIO.write(image, "png", file)
    }
}

/** `PORT [DIR]`: the secret is kept in DIR/secret so that a restarted peer pairs with the same phone. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val dir = File(args.getOrNull(1) ?: "target/peer")
    val secretFile = File(dir, "secret")
    val secret = if (secretFile.exists()) {
        Base64.getDecoder().decode(secretFile.readText().trim())
    } else {
        ByteArray(32).also(SecureRandom()::nextBytes).also {
            dir.mkdirs()
            secretFile.writeText(Base64.getEncoder().encodeToString(it))
        }
    }
    val peer = DesktopPeer(port, secret)
    val qr = File(dir, "pairing.png")
    peer.writePairingQr(qr)
    println("pairing payload: ${peer.pairingPayload}")
    println("pairing QR code: ${qr.path}")
    peer.start()
    while (true) {
        val line = readlnOrNull() ?: break
        when {
            line == "/limit" -> peer.sendDeviceLimit()
            line.startsWith("/license ") -> peer.sendLicense(line.removePrefix("/license ").trim())
            line.isNotEmpty() -> peer.sendClip(line)
        }
    }
    peer.stop(1000)
}
