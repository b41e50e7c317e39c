// Stand-in for CameraX's ProcessCameraProvider, which no reachable registry serves. Binding hands
// the ImageAnalysis to StandInCamera, the stand-in device, which feeds it image files as frames.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.LumaImage
import androidx.camera.core.UseCase
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    fun unbindAll() { StandInCamera.analysis = null }

    fun bindToLifecycle(owner: Any, selector: CameraSelector, vararg useCases: UseCase) {
        StandInCamera.analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
    }

    companion object {
        private val instance = ProcessCameraProvider()
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}

/** The stand-in back camera: each image file becomes one frame of its own size, at rotation 0. */
object StandInCamera {
    @Volatile internal var analysis: ImageAnalysis? = null

    /** Hands the file to the bound analyzer on its executor and waits until the frame is closed. */
    fun deliver(file: File) {
        val bmp = file.inputStream().use { BitmapFactory.decodeStream(it) } ?: throw IOException("not an image: $file")
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val y = ByteBuffer.allocate(w * h)
        for (c in px) y.put(((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte())
        y.rewind()
        val (executor, analyzer) = analysis?.target ?: throw IllegalStateException("camera not bound")
        val closed = CountDownLatch(1)
        executor.execute { analyzer.analyze(ImageProxy(LumaImage(w, h, y), ImageInfo(0)) { closed.countDown() }) }
        check(closed.await(1, TimeUnit.MINUTES)) { "frame not closed" }
    }
}
