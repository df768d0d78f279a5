// Stand-in for CameraX's use cases (a device): Preview and ImageAnalysis with the members the app
// calls, CameraSelector, ImageProxy and ExperimentalGetImage. The frames come from CameraFeed.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor

@RequiresOptIn
annotation class ExperimentalGetImage

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    /**
     * Has no onSurfaceRequested here, unlike CameraX's SurfaceProvider.
     */
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

/**
 * Holds only image and imageInfo; CameraX's ImageProxy also gives planes, size and format.
 */
interface ImageProxy : AutoCloseable {
    @ExperimentalGetImage
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    var executor: Executor? = null
        private set
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        // Only the latest frame is kept: CameraFeed delivers a frame once the previous one is closed.
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
