// Stand-ins for CameraX's core use cases, which no reachable registry serves. The camera is a
// device: frames come from StandInCamera (androidx.camera.lifecycle), which reads image files.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /**
     * Empty here, so no preview is drawn; CameraX streams frames to the provider.
     */
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}

    class Builder {
        fun setTargetResolution(resolution: Size) = this
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile internal var target: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { target = executor to analyzer }

    class Builder {
        /**
         * These builder settings are ignored here; CameraX applies them to the analysis stream.
         */
        fun setTargetResolution(resolution: Size) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(outputImageFormat: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}

class ImageInfo(val rotationDegrees: Int)

/** One frame. Only the luminance (Y) plane is carried, the one plane the app reads. */
class ImageProxy(val image: Image, val imageInfo: ImageInfo, private val onClose: () -> Unit) {
    val planes: Array<Image.Plane> get() = image.planes
    val width get() = image.width
    val height get() = image.height
    fun close() = onClose()
}

internal class LumaImage(private val w: Int, private val h: Int, private val y: ByteBuffer) : Image() {
    private val plane = object : Plane() {
        override fun getRowStride() = w
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = y
    }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    /**
     * A single plane, unlike a real YUV_420_888 image, which has three.
     */
    override fun getPlanes() = arrayOf(plane)
    override fun close() {}
}
