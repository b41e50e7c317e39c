package belvanix.developer.billetes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Marco de escaneo sobre la vista previa: un rectángulo con la forma del billete y, dentro de él,
 * la banda superior y la inferior donde se leen la serie y el valor.
 */
class ScanOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    // Empty until the view has a size. All three rects are in the view's (the preview's) pixels.
    val scanRect = RectF()
    val topZone = RectF()
    val bottomZone = RectF()

    var topState = ZoneState.IDLE; private set
    var bottomState = ZoneState.IDLE; private set
    var globalState = ZoneState.IDLE; private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 6f }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The frame spans 90% of the width with a 2:1 note shape, centred. Each band is 30% of it.
        val fw = w * 0.9f; val fh = fw / 2f
        scanRect.set((w - fw) / 2f, (h - fh) / 2f, (w + fw) / 2f, (h + fh) / 2f)
        topZone.set(scanRect.left, scanRect.top, scanRect.right, scanRect.top + fh * 0.3f)
        bottomZone.set(scanRect.left, scanRect.bottom - fh * 0.3f, scanRect.right, scanRect.bottom)
    }

    fun setTopState(state: ZoneState) { topState = state; invalidate() }
    fun setBottomState(state: ZoneState) { bottomState = state; invalidate() }
    fun setGlobalState(state: ZoneState) { globalState = state; invalidate() }

    override fun onDraw(canvas: Canvas) {
        draw(canvas, topZone, topState, Paint.Style.FILL, 0x55)
        draw(canvas, bottomZone, bottomState, Paint.Style.FILL, 0x55)
        draw(canvas, scanRect, globalState, Paint.Style.STROKE, 0xFF)
    }

    private fun draw(canvas: Canvas, r: RectF, state: ZoneState, style: Paint.Style, alpha: Int) {
        paint.style = style
        paint.color = when (state) {
            ZoneState.IDLE -> Color.WHITE
            ZoneState.DETECTED -> Color.YELLOW
            ZoneState.VALID -> Color.GREEN
            ZoneState.INVALID -> Color.RED
        }
        paint.alpha = alpha
        canvas.drawRoundRect(r, 16f, 16f, paint)
    }
}
