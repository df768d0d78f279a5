// Stand-in for ML Kit barcode scanning: decodes the QR codes in a frame's luminance plane with
// ZXing; a frame without a code gives an empty list.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

class BarcodeScanner internal constructor() {
    fun process(image: InputImage): Task<List<Barcode>> = Task.of {
        val frame = image.mediaImage
        val plane = frame.planes[0]
        val y = ByteArray(plane.buffer.remaining()).also { plane.buffer.duplicate().get(it) }
        // Rotation is ignored and only the Y plane is read, while ML Kit applies the InputImage's
        // rotationDegrees.
        val source = PlanarYUVLuminanceSource(y, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
        try {
            QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
                .map { Barcode(it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }
}

object BarcodeScanning {
    fun getClient() = BarcodeScanner()
}
