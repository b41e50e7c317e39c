/*
 * Runs a live camera scanner that reads the serial and denomination from two zones of a bill,
 * combines two successful frames by voting, validates the serial and shows a verdict. CameraX
 * binds the back-camera preview and a YUV analysis stream to this activity's lifecycle. A
 * TextAnalyzer runs on a two-thread pool and reports each frame through callbacks that may come
 * off the main thread. Shared state is therefore held in atomic flags and a lock-guarded buffer,
 * and every UI change is posted to the main handler. A final result closes the isShowingResult
 * gate and pauses the analyzer, and a delayed resetCycle reopens both three seconds later.
 */
package belvanix.developer.billetes

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CameraActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var overlayView: ScanOverlayView
    private lateinit var tvStatus: TextView
    private lateinit var tvTop: TextView
    private lateinit var tvBottom: TextView
    private lateinit var tvHint: TextView
    private lateinit var btnInfo: ImageButton

    /**
     * Stays null until the camera provider listener builds it; onResume and onPause use safe calls
     * for that window, while the result paths use !! because results can only arrive after it
     * exists.
     */
    private var analyzer: TextAnalyzer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Two threads mean onResult can run concurrently, which is why the burst buffer is locked and
     * the counters and flags are atomic.
     */
    private val analysisExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Set only by the compareAndSet in showFinalResult and cleared only in resetCycle; while true,
     * incoming results and posted UI updates are ignored.
     */
    private val isShowingResult = AtomicBoolean(false)
    private val isDestroyed = AtomicBoolean(false)

    /**
     * Kept so a pending reset can be cancelled before a new one is scheduled, or on destroy.
     */
    private var clearResultRunnable: Runnable? = null

    // Buffer de ráfaga: acumula N frames antes de decidir
    private val burstBuffer = mutableListOf<DualZoneResult>()
    private val burstLock = Any()
    /**
     * A decision is made once two complementary frames are buffered, so the first frame only
     * updates the "detecting" UI and the second triggers the vote.
     */
    private val BURST_SIZE = 2

    // Conteo de frames vacíos consecutivos (para limpiar UI)
    private val emptyStreak = AtomicInteger(0)
    /**
     * Empty frames 4 through 10 in a row clear the buffer and UI on each frame; at 11 the streak
     * also resets to 0, so the cycle repeats.
     */
    private val EMPTY_THRESHOLD = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Drawing edge to edge puts content under the system bars, so the insets listener below
        // has to push the text views clear of them.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_camera)

        previewView = findViewById(R.id.previewView)
        overlayView = findViewById(R.id.overlayView)
        tvStatus = findViewById(R.id.tvStatus)
        tvTop = findViewById(R.id.tvTop)
        tvBottom = findViewById(R.id.tvBottom)
        tvHint = findViewById(R.id.tvHint)
        btnInfo = findViewById(R.id.btnInfo)

        // Insets are in pixels, and the fixed offsets are added as raw pixels. For a 48 px bottom
        // bar, tvBottom gets 48+48+72 = 168 px. The insets are returned unconsumed so child views
        // still receive them.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(android.R.id.content)
        ) { _, insets ->
            val bars = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars()
            )
            (tvTop.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.topMargin =
                bars.top + 12
            (btnInfo.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.topMargin =
                bars.top + 8
            (tvStatus.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.bottomMargin =
                bars.bottom + 16
            (tvBottom.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.bottomMargin =
                bars.bottom + bars.bottom + 72
            // Changing layoutParams fields in place does not relayout the view, so each view must
            // request it.
            tvTop.requestLayout()
            btnInfo.requestLayout()
            tvStatus.requestLayout()
            tvBottom.requestLayout()
            insets
        }

        btnInfo.setOnClickListener {
            startActivity(android.content.Intent(this, InfoActivity::class.java))
        }

        startCamera()
    }

    private fun startCamera() {
        ProcessCameraProvider.getInstance(this).addListener({
            // The future may complete after the activity is destroyed, and binding then would be
            // pointless.
            if (isDestroyed.get()) return@addListener
            val cameraProvider = ProcessCameraProvider.getInstance(this).get()

            val preview = Preview.Builder()
                .setTargetResolution(Size(720, 1280))
                .build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }

            // Keep-only-latest drops frames the analyzer can't keep up with, so bursts are made of
            // recent but not necessarily consecutive frames.
            imageAnalysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(640, 480))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)   // <-- forzar YUV
                .build()

            analyzer = buildAnalyzer()
            imageAnalysis!!.setAnalyzer(analysisExecutor, analyzer!!)
            // Active before binding, so the first delivered frames are analyzed.
            analyzer!!.isActive.set(true)

            try {
                // Clears any earlier bindings so the new preview and analysis pair doesn't clash
                // with them; if binding throws, the error is only printed and the camera stays
                // unbound.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis!!
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private var imageAnalysis: ImageAnalysis? = null

    // ─── Callback del analizador ─────────────────────────────────────────────────

    private fun buildAnalyzer(): TextAnalyzer {
        // The size and overlay providers are lambdas, so the analyzer reads current view values at
        // call time. onNoBill clears the burst and the UI, but not the empty streak.
        return TextAnalyzer(
            overlayProvider = { overlayView },
            previewWidthProvider = { previewView.width },
            previewHeightProvider = { previewView.height },
            onResult = { result ->
                if (isDestroyed.get() || isShowingResult.get()) return@TextAnalyzer

                if (result != null && result.isComplementary) {
                    // Frame válido — acumular en ráfaga
                    emptyStreak.set(0)
                    // The buffer is copied before voting and cleared under the same lock, so a
                    // concurrent frame can't land in a half-processed burst. A voted result is
                    // shown only if it is still complementary after combining.
                    synchronized(burstLock) {
                        burstBuffer.add(result)
                        if (burstBuffer.size >= BURST_SIZE) {
                            val finalResult = aggregateBurst(burstBuffer.toList())
                            burstBuffer.clear()
                            if (finalResult != null && finalResult.isComplementary) {
                                mainHandler.post { showFinalResult(finalResult) }
                            }
                        } else {
                            // The value is captured inside the lock; with BURST_SIZE 2 it is
                            // always 1.
                            val frameNum = burstBuffer.size
                            mainHandler.post { showDetecting(result, frameNum) }
                        }
                    }
                } else {
                    // Frame vacío — incrementar racha
                    val streak = emptyStreak.incrementAndGet()

                    if (streak > EMPTY_THRESHOLD) {
                        synchronized(burstLock) { burstBuffer.clear() }
                        emptyStreak.set(0)
                        mainHandler.post { if (!isShowingResult.get()) clearScanUI() }
                    } else if (streak > 3) {
                        synchronized(burstLock) { burstBuffer.clear() }
                        mainHandler.post { if (!isShowingResult.get()) clearScanUI() }
                    }
                }
            },
            onNoBill = {
                // Reseteamos ráfaga
                synchronized(burstLock) { burstBuffer.clear() }
                mainHandler.post { if (!isShowingResult.get()) clearScanUI() }
            }
        )
    }

    /**
     * Votación entre frames: elige el serial y denominación más frecuentes.
     */
    private fun aggregateBurst(frames: List<DualZoneResult>): DualZoneResult? {
        // Each of the four fields is voted on separately, so the top serial and top denomination
        // may come from different frames. Empty serials and non-positive denominations are
        // excluded, and if none remain the result is "" or 0. Ties go to the first value seen,
        // because eachCount keeps insertion order and maxByOrNull returns the first maximum. For
        // example, ["X","Y"] gives "X", and ["","B2"] gives "B2".
        if (frames.isEmpty()) return null

        val topSerials = frames.map { it.top.serial }
        val topDenoms  = frames.map { it.top.denomination }
        val botSerials = frames.map { it.bottom.serial }
        val botDenoms  = frames.map { it.bottom.denomination }

        fun voteSerial(vals: List<String>): String =
            vals.filter { it.isNotEmpty() }
                .groupingBy { it }
                .eachCount()
                .maxByOrNull { it.value }?.key ?: ""

        fun voteDenom(vals: List<Int>): Int =
            vals.filter { it > 0 }
                .groupingBy { it }
                .eachCount()
                .maxByOrNull { it.value }?.key ?: 0

        val bestTop = ZoneReading(voteSerial(topSerials), voteDenom(topDenoms))
        val bestBot = ZoneReading(voteSerial(botSerials), voteDenom(botDenoms))

        return DualZoneResult(bestTop, bestBot)
    }

    // ─── UI Updates ──────────────────────────────────────────────────────────────

    private fun showDetecting(result: DualZoneResult, frameNum: Int) {
        // A posted update can run after a final result has appeared, so it rechecks the gate.
        if (isShowingResult.get()) return

        overlayView.setTopState(if (!result.top.isEmpty) ZoneState.DETECTED else ZoneState.IDLE)
        overlayView.setBottomState(if (!result.bottom.isEmpty) ZoneState.DETECTED else ZoneState.IDLE)
        overlayView.setGlobalState(ZoneState.DETECTED)

        tvHint.text = "🔍 Leyendo... (${frameNum}/${BURST_SIZE})"
        tvTop.text = formatZone(result.top)
        tvBottom.text = formatZone(result.bottom)
        tvStatus.visibility = View.INVISIBLE
    }

    private fun showFinalResult(result: DualZoneResult) {
        // Two final results can be queued in the same cycle; only the first one that flips the
        // flag is shown.
        if (!isShowingResult.compareAndSet(false, true)) return

        // Frames are ignored while the verdict is on screen; resetCycle turns them back on.
        analyzer!!.isActive.set(false)

        val rawSerial = result.serial
        val denom     = result.denomination
        val denomStr  = if (denom > 0) "Bs $denom" else "?"

        // ── Validación de serial ─────────────────────────────────────────────────
        val validation = if (rawSerial.isNotEmpty() && denom > 0)
            SerialValidator.validate(rawSerial, denom) else null

        // The first matching branch wins, so order matters. A missing denomination is reported
        // first, and 100 and 200 pass without looking at the validation. A null validation at that
        // point means the serial was empty: denomination 50 with no serial gives "No se pudo leer
        // la serie — Bs 50". The four values are unpacked from the Quad in order.
        val (msg, globalState, tState, bState) = when {

            // No se leyó la denominación → error de lectura
            denom <= 0 ->
                Quad("⚠️ No se pudo leer el billete",
                    ZoneState.IDLE, ZoneState.IDLE, ZoneState.IDLE)

            // Denominación excluida de validación de serie → always valid
            denom == 100 || denom == 200 ->
                Quad("✅  Bs $denom — No observado",
                    ZoneState.VALID, ZoneState.VALID, ZoneState.VALID)

            // Sin serial → error de lectura
            validation == null ->
                Quad("⚠️ No se pudo leer la serie — $denomStr",
                    ZoneState.IDLE, ZoneState.IDLE, ZoneState.IDLE)

            // Serie válida / no observada
            !validation.isSerieB ->
                Quad("✅  Bs $denom — Serie ${validation.serieLetter.ifEmpty { "?" }} (no observada)",
                    ZoneState.VALID, ZoneState.VALID, ZoneState.VALID)

            // Serie B en rango inválido → retirada
            validation.isInvalidRange ->
                Quad("❌  Bs $denom — BILLETE OBSERVADO\nSerie B retirada de circulación",
                    ZoneState.INVALID, ZoneState.INVALID, ZoneState.INVALID)

            // Serie B válida
            else ->
                Quad("✅  Bs $denom — Serie B válida",
                    ZoneState.VALID, ZoneState.VALID, ZoneState.VALID)
        }

        overlayView.setTopState(tState)
        overlayView.setBottomState(bState)
        overlayView.setGlobalState(globalState)

        tvTop.text = formatZone(result.top)
        tvBottom.text = formatZone(result.bottom)
        tvStatus.text = msg
        tvStatus.visibility = View.VISIBLE
        tvHint.text = ""

        Log.d("Result", "$msg | serial=$rawSerial denom=$denom")

        // Auto-limpiar y ciclar
        clearResultRunnable?.let { mainHandler.removeCallbacks(it) }
        clearResultRunnable = Runnable {
            if (!isDestroyed.get()) resetCycle()
        }
        // The verdict stays visible for 3000 ms before the next scan cycle.
        mainHandler.postDelayed(clearResultRunnable!!, 3000)
    }

    /**
     * Only resets the views; the flags and buffer are left untouched.
     */
    private fun clearScanUI() {
        overlayView.setTopState(ZoneState.IDLE)
        overlayView.setBottomState(ZoneState.IDLE)
        overlayView.setGlobalState(ZoneState.IDLE)
        tvStatus.visibility = View.INVISIBLE
        tvTop.text = ""
        tvBottom.text = ""
        tvHint.text = ""
    }

    /**
     * The state is reset before the analyzer is reactivated, so new frames never meet a stale
     * gate, streak or buffer.
     */
    private fun resetCycle() {
        isShowingResult.set(false)
        emptyStreak.set(0)
        synchronized(burstLock) { burstBuffer.clear() }
        clearScanUI()
        analyzer!!.isActive.set(true)
    }

    /**
     * Returns an empty string when the zone has neither a serial nor a denomination, which blanks
     * the text view.
     */
    private fun formatZone(z: ZoneReading): String = when {
        z.hasSerial() && z.hasDenom() -> "Serie: ${z.serial}  •  Bs ${z.denomination}"
        z.hasSerial()                 -> "Serie: ${z.serial}"
        z.hasDenom()                  -> "Valor: Bs ${z.denomination}"
        else                          -> ""
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────────

    override fun onResume() {
        super.onResume()
        // While a verdict is displayed, the analyzer stays off here; the pending resetCycle turns
        // it back on.
        if (!isDestroyed.get() && !isShowingResult.get()) {
            analyzer?.isActive?.set(true)
        }
    }

    override fun onPause() {
        super.onPause()
        analyzer?.isActive?.set(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is set first, so camera listeners and reset runnables that are already queued
        // see it and stop.
        isDestroyed.set(true)
        clearResultRunnable?.let { mainHandler.removeCallbacks(it) }
        // Drops every message and runnable still posted to the main handler, including queued UI
        // updates.
        mainHandler.removeCallbacksAndMessages(null)
        // Interrupts any running analysis tasks and rejects new frames from reaching the analyzer.
        analysisExecutor.shutdownNow()
    }

    // helper tuple
    data class Quad<A, B, C, D>(
        val a: A, val b: B, val c: C, val d: D
    )
}
