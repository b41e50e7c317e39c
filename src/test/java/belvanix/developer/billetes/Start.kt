/*
 * After each frame, and once more three seconds on, prints the hint, both zone texts, the status
 * when shown and the three overlay states, so a run can be followed on the console.
 */
package belvanix.developer.billetes

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.lifecycle.StandInCamera
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The app's start here, with Robolectric as its host: opens CameraActivity as the launcher does,
 * then feeds the stand-in camera the files in -Dframes (one frame each) or, with -Dtap=info, taps
 * the info button. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // With -Dtap=info, no frames are delivered; the run ends after printing the info screen.
        if (System.getProperty("tap") == "info") {
            camera.findViewById<View>(R.id.btnInfo).performClick()
            val intent = shadowOf(camera).nextStartedActivity
            val info = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
            // The content view's first child is read as the info text, so the layout's root is
            // expected to be a TextView.
            val text = info.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
            println("Opened ${intent.component?.shortClassName}:\n${text.text}")
            return
        }
        // Blank entries are dropped, so an unset -Dframes delivers nothing and goes straight to
        // the final print.
        for (frame in System.getProperty("frames", "").split(',').filter { it.isNotBlank() }) {
            StandInCamera.deliver(File(frame))
            shadowOf(Looper.getMainLooper()).idle()
            show(camera, "after $frame")
        }
        // Three seconds of clock let delayed work, such as the status reset, run before the last
        // print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        show(camera, "3 s later")
    }

    private fun show(camera: CameraActivity, title: String) {
        fun text(id: Int) = camera.findViewById<TextView>(id)
        val overlay = camera.findViewById<ScanOverlayView>(R.id.overlayView)
        println("── $title")
        println("tvHint:   ${text(R.id.tvHint).text}")
        println("tvTop:    ${text(R.id.tvTop).text}")
        println("tvBottom: ${text(R.id.tvBottom).text}")
        if (text(R.id.tvStatus).visibility == View.VISIBLE) println("tvStatus: ${text(R.id.tvStatus).text}")
        println("overlay:  top=${overlay.topState} bottom=${overlay.bottomState} global=${overlay.globalState}")
    }
}
