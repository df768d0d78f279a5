// Stand-in for ML Kit's InputImage: the camera frame to scan.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        /**
         * Unchecked here; ML Kit rejects rotations other than 0, 90, 180 or 270.
         */
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
