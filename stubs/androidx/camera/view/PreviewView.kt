// Stand-in for CameraX's PreviewView: a plain View; the headless scene shows no camera picture.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    /**
     * Supplies no surface, unlike CameraX's.
     */
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
