// The camera device of the stand-ins: the picture held in front of the camera (the device shell's
// `camera FILE`) is delivered, every 200 ms while the bound lifecycle is started, to the bound
// ImageAnalysis as a YUV_420_888 frame whose first plane is the picture's luminance. A frame is
// delivered only after the previous one is closed, and none without a picture.
package device

import android.graphics.ImageFormat
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

object CameraFeed {
    private const val FRAME_INTERVAL_MS = 200L
    private val handler = Handler(Looper.getMainLooper())
    private var owner: LifecycleOwner? = null
    private var analysis: ImageAnalysis? = null
    private var frameOpen = false
    private var luminance: ByteArray? = null
    private var width = 0
    private var height = 0

    /** Holds [file]'s picture in front of the camera; null takes it away. */
    fun hold(file: File?) {
        val picture = file?.let { ImageIO.read(it) ?: error("not a picture: $it") }
        width = picture?.width ?: 0
        height = picture?.height ?: 0
        luminance = picture?.let { p ->
            ByteArray(width * height) { i ->
                val rgb = p.getRGB(i % width, i / width)
                ((299 * (rgb shr 16 and 0xff) + 587 * (rgb shr 8 and 0xff) + 114 * (rgb and 0xff)) / 1000).toByte()
            }
        }
    }

    internal fun bind(lifecycleOwner: LifecycleOwner, imageAnalysis: ImageAnalysis) {
        owner = lifecycleOwner
        analysis = imageAnalysis
        frameOpen = false
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, FRAME_INTERVAL_MS)
    }

    internal fun unbind() {
        handler.removeCallbacks(tick)
        owner = null
        analysis = null
    }

    private val tick: Runnable = object : Runnable {
        override fun run() {
            val state = owner?.lifecycle?.currentState ?: return
            if (state == Lifecycle.State.DESTROYED) return unbind()
            val target = analysis
            val y = luminance
            if (state.isAtLeast(Lifecycle.State.STARTED) && !frameOpen && target?.analyzer != null && y != null) {
                frameOpen = true
                val proxy = FrameProxy(Frame(y, width, height))
                target.executor!!.execute { target.analyzer!!.analyze(proxy) }
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    private class FrameProxy(private val frame: Frame) : ImageProxy {
        @ExperimentalGetImage
        override val image: Image = frame
        override val imageInfo = object : ImageInfo {
            // Always 0; CameraX reports the sensor's rotation relative to the display.
            override val rotationDegrees = 0
        }

        override fun close() {
            frame.close()
            frameOpen = false
        }
    }

    private class Frame(y: ByteArray, private val w: Int, private val h: Int) : Image() {
        private val planes: Array<Plane> = arrayOf(
            plane(y, w),
            plane(ByteArray((w / 2) * (h / 2)) { 128.toByte() }, w / 2),
            plane(ByteArray((w / 2) * (h / 2)) { 128.toByte() }, w / 2),
        )

        private fun plane(bytes: ByteArray, rowStride: Int) = object : Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        /**
         * A new time on every call; a real Image keeps one capture timestamp.
         */
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes
        /**
         * Does nothing, so the planes stay readable; a real Image throws IllegalStateException
         * when its planes are read after close.
         */
        override fun close() {}
    }
}
