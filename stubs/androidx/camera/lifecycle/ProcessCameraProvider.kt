// Stand-in for CameraX's ProcessCameraProvider (a device): binding an ImageAnalysis to a lifecycle
// makes CameraFeed deliver it frames while that lifecycle is started.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import device.CameraFeed

class ProcessCameraProvider private constructor() {
    fun unbindAll() {
        CameraFeed.unbind()
    }

    /**
     * Returns no Camera, unlike CameraX; the selector and any Preview are ignored.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        useCases.filterIsInstance<ImageAnalysis>().forEach { CameraFeed.bind(lifecycleOwner, it) }
    }

    companion object {
        private val provider = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(provider)
    }
}
