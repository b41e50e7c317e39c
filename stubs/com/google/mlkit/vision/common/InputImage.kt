// Stand-in for ML Kit's InputImage, which no reachable registry serves: the image as an upright
// bitmap for the stand-in recognizer. A media image gives its luminance (Y) plane.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.media.Image

class InputImage private constructor(private val bitmap: Bitmap, private val rotationDegrees: Int) {
    val width get() = bitmap.width
    val height get() = bitmap.height

    /** The bitmap turned by rotationDegrees clockwise, as text recognition reads it. */
    fun upright(): Bitmap = if (rotationDegrees == 0) bitmap else Bitmap.createBitmap(
        bitmap, 0, 0, width, height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, false
    )

    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)

        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val p = image.planes[0]; val buf = p.buffer; val w = image.width
            val px = IntArray(w * image.height) {
                val y = buf.get(it / w * p.rowStride + it % w * p.pixelStride).toInt() and 0xFF
                Color.rgb(y, y, y)
            }
            return InputImage(Bitmap.createBitmap(px, w, image.height, Bitmap.Config.ARGB_8888), rotationDegrees)
        }
    }
}
