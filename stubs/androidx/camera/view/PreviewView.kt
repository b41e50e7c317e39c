// Stand-in for CameraX's PreviewView, which no reachable registry serves: a plain View, since the
// stand-in camera draws no preview.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs), Preview.SurfaceProvider {
    val surfaceProvider: Preview.SurfaceProvider get() = this
}
