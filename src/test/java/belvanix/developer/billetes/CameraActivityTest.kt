package belvanix.developer.billetes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.StandInCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
    private val camera = controller.get()
    /**
     * The hint the tests expect after the first frame of a two-frame read.
     */
    private val firstOfTwo = "🔍 Leyendo... (1/2)"
    private val overlay = camera.findViewById<ScanOverlayView>(R.id.overlayView)
    private fun text(id: Int) = camera.findViewById<TextView>(id)

    /** A frame as tall as the preview, with [top] in the scan frame's top band and [bottom] in its bottom band. */
    private fun frame(top: String, bottom: String): File {
        val bmp = Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 44f }
        canvas.drawText(top, 60f, 400f, paint)
        canvas.drawText(bottom, 60f, 600f, paint)
        return File.createTempFile("frame", ".png").apply {
            deleteOnExit(); outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Lazy, so the PNG is written on first use, once per test.
     */
    private val note by lazy { frame("87204710 B", "Bs 10") }

    private fun show(file: File) {
        // deliver returns only after the analyzer closes the frame; idle() then runs the work
        // queued on the main looper, so the views are current before any assert.
        StandInCamera.deliver(file)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun observedSerieBNoteIsFlaggedThenTheCycleResets() {
        show(note)
        assertEquals(firstOfTwo, text(R.id.tvHint).text.toString())
        assertEquals("Serie: 87204710B", text(R.id.tvTop).text.toString())
        show(note)
        assertTrue(text(R.id.tvStatus).text.contains("Bs 10 — BILLETE OBSERVADO"))
        assertEquals(View.VISIBLE, text(R.id.tvStatus).visibility)
        assertEquals(ZoneState.INVALID, overlay.globalState)

        // Moving the clock three seconds fires the delayed reset that hides the status and returns
        // the overlay to IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.INVISIBLE, text(R.id.tvStatus).visibility)
        assertEquals(ZoneState.IDLE, overlay.globalState)
        show(note)
        assertEquals(firstOfTwo, text(R.id.tvHint).text.toString())
    }

    @Test
    fun blankFramesClearTheScreenAndDropTheBurst() {
        show(note)
        val blank = frame("", "")
        // Blank frames after a half-done read empty the texts and the top zone; the next note then
        // counts as frame 1 again, not as the second.
        repeat(8) { show(blank) }
        assertEquals("", text(R.id.tvTop).text.toString())
        assertEquals("", text(R.id.tvHint).text.toString())
        assertEquals(ZoneState.IDLE, overlay.topState)
        show(note)
        assertEquals(firstOfTwo, text(R.id.tvHint).text.toString())
    }

    @Test
    fun pausedCameraReadsNothingUntilResumed() {
        controller.pause()
        show(note)
        // A frame delivered while paused leaves the hint empty.
        assertEquals("", text(R.id.tvHint).text.toString())
        controller.resume()
        show(note)
        assertEquals(firstOfTwo, text(R.id.tvHint).text.toString())
    }

    @Test
    fun infoButtonOpensTheInfoScreen() {
        camera.findViewById<View>(R.id.btnInfo).performClick()
        val intent = shadowOf(camera).nextStartedActivity
        // Robolectric only records the started intent, so the info activity is built from it by
        // hand; the cast below expects activity_info's root to be a TextView.
        val info = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
        assertEquals(InfoActivity::class.java.name, intent.component?.className)
        assertTrue(shadowOf(info).contentView.let { it as TextView }.text.contains("Serie B"))
    }

    @Test
    fun burstVoteSkipsUnreadZonesAndCanBreakTheComplementaryPair() {
        val vote = CameraActivity::class.java.getDeclaredMethod("aggregateBurst", List::class.java)
            .apply { isAccessible = true }
        fun aggregate(vararg frames: DualZoneResult) = vote.invoke(camera, frames.toList()) as DualZoneResult?

        val voted = aggregate(
            DualZoneResult(ZoneReading("", 20), ZoneReading("A1234567", 0)),
            DualZoneResult(ZoneReading("87204710B", 20), ZoneReading("", 50)),
            DualZoneResult(ZoneReading("87204710B", 10), ZoneReading("", 50))
        )
        // Worked vote: the top serial skips the empty read and takes 87204710B; top value 20 beats
        // 10 two to one; the bottom serial A1234567 is the only one read; bottom value 0 is
        // skipped, leaving 50.
        assertEquals(DualZoneResult(ZoneReading("87204710B", 20), ZoneReading("A1234567", 50)), voted)
        // A lone frame whose top holds only -1 is expected to come back not complementary; an
        // empty burst gives null.
        assertFalse(aggregate(DualZoneResult(ZoneReading("", -1), ZoneReading("", 10)))!!.isComplementary)
        assertEquals(null, aggregate())
    }
}
