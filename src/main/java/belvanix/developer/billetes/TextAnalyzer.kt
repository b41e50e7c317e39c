/*
 * Reads banknote text from camera frames and passes serial and denomination readings for two zones
 * to callbacks. analyze admits one frame at a time while isActive is set. It first checks that the
 * scan rectangle in the luminance plane is not flat, and flat frames count toward onNoBill. Frames
 * with content become a contrast-boosted grayscale bitmap, or stay the raw media image if that
 * fails, and go to ML Kit text recognition. Each recognized line is mapped into preview
 * coordinates, assigned to the overlay's top and/or bottom zone, and searched for a denomination
 * and serial, giving a DualZoneResult or null when both zones are empty.
 */
package belvanix.developer.billetes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The three providers and the overlay are read once at the start of each analyze call; the overlay
 * object is read again when recognition succeeds, so its zones at that moment decide which lines
 * count.
 */
class TextAnalyzer(
    private val overlayProvider: () -> ScanOverlayView,
    private val previewWidthProvider: () -> Int,
    private val previewHeightProvider: () -> Int,
    private val onResult: (DualZoneResult?) -> Unit,
    private val onNoBill: () -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * A single Latin-script recognizer client, created once and reused for every frame.
     */
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Held from frame admission until the recognition task completes, so at most one frame is
     * recognized at a time; frames arriving meanwhile are closed unprocessed.
     */
    private val isProcessing  = AtomicBoolean(false)
    /**
     * Consecutive frames whose scan area looked flat; any frame with content resets it to 0.
     */
    private val emptyFrames   = AtomicInteger(0)
    /**
     * Public switch: while false, every frame is closed immediately without analysis.
     */
    val isActive   = AtomicBoolean(false)
    /**
     * Once emptyFrames reaches this, onNoBill fires on that frame and again on every further flat
     * frame until a frame with content resets the count.
     */
    private val EMPTY_LIMIT   = 8

    // Regex serie: 1-3 letras, espacio opcional, dígitos (pueden llevar espacios) y letra final opcional
    private val serialRegex = Regex("""[A-Z]{1,3}\s?\d[\d\s]{2,8}\d[A-Z]?""")

    // Patrones de denominación; la letra O se acepta como 0
    private val denomPatterns = listOf(
        Regex("""\b2[O0][O0]\b"""),           // "200" / "2O0"
        Regex("""\b1[O0][O0]\b"""),           // "100" / "1O0"
        Regex("""\b50\b"""),                  // "50" exacto palabra
        Regex("""\b20\b"""),                  // "20" exacto palabra
        Regex("""\b10\b"""),                  // "10" exacto palabra
        Regex("""Bs\.?\s*2[O0][O0]""", RegexOption.IGNORE_CASE),  // "Bs.200" / "Bs 2O0"
        Regex("""Bs\.?\s*1[O0][O0]""", RegexOption.IGNORE_CASE),  // "Bs.100"
        Regex("""Bs\.?\s*50""",        RegexOption.IGNORE_CASE),  // "Bs.50"
        Regex("""Bs\.?\s*20""",        RegexOption.IGNORE_CASE),  // "Bs.20"
        Regex("""Bs\.?\s*10""",        RegexOption.IGNORE_CASE),  // "Bs.10"
    )

    override fun analyze(imageProxy: ImageProxy) {
        // getAndSet claims the processing slot atomically; if it was already taken, the frame is
        // dropped and the flag stays as the running task set it.
        if (!isActive.get() || isProcessing.getAndSet(true)) { imageProxy.close(); return }
        // Every early exit must both release the slot and close the proxy, because CameraX
        // delivers no further frames to the analyzer until the proxy is closed.
        val mediaImage = imageProxy.image ?: run { isProcessing.set(false); imageProxy.close(); return }
        val rotation   = imageProxy.imageInfo.rotationDegrees
        val overlay    = overlayProvider()
        val previewW   = previewWidthProvider(); val previewH = previewHeightProvider()
        // With an empty scan rectangle or a preview size not yet known, the flatness check is
        // skipped and the frame goes straight to recognition.
        if (!overlay.scanRect.isEmpty && previewW > 0 && previewH > 0) {
            // At 90 or 270 degrees the buffer is sideways, so width and height are swapped to give
            // the upright image size.
            val imgW = if (rotation==90||rotation==270) imageProxy.height else imageProxy.width
            val imgH = if (rotation==90||rotation==270) imageProxy.width  else imageProxy.height
            // Converts the scan rectangle from preview pixels to 0..1 fractions of the unrotated
            // buffer, which hasContent scales by the buffer's own size.
            val norm = normalizeRect(overlay.scanRect, previewW, previewH, imgW, imgH, rotation)
            if (!hasContent(imageProxy, norm)) {
                if (emptyFrames.incrementAndGet() >= EMPTY_LIMIT) onNoBill()
                isProcessing.set(false); imageProxy.close(); return
            }
            emptyFrames.set(0)
        }

        // Pre-procesar: YUV→Bitmap + contraste; si falla se usa la imagen original
        var enhancedBitmap: Bitmap? = null
        // An exception in either step leaves enhancedBitmap null, and recognition falls back to
        // the camera's media image.
        try {
            val bmp = yuv420ToBitmap(imageProxy)
            enhancedBitmap = enhanceBitmap(bmp)
        } catch (_: Exception) {
        }
        // The bitmap keeps the buffer's unrotated size, so the same rotation value is passed for
        // either input.
        val inputImage = enhancedBitmap?.let { InputImage.fromBitmap(it, rotation) }
            ?: InputImage.fromMediaImage(mediaImage, rotation)

        // Recognition runs asynchronously; the proxy stays open until the complete listener, which
        // matters when the media image itself is the input.
        recognizer.process(inputImage)
            .addOnSuccessListener { visionText ->
                enhancedBitmap?.recycle()
                // If the overlay has no scan rectangle when recognition finishes, no zones are
                // evaluated and onResult receives null.
                if (overlay.scanRect.isEmpty) { onResult(null); return@addOnSuccessListener }

                // Clamping to at least 1 keeps a zero preview size from producing a zero scale.
                val pw   = previewW.toFloat().coerceAtLeast(1f)
                val ph   = previewH.toFloat().coerceAtLeast(1f)
                val imgW = (if (rotation==90||rotation==270) inputImage.height else inputImage.width).toFloat()
                val imgH = (if (rotation==90||rotation==270) inputImage.width  else inputImage.height).toFloat()
                // sx and sy map upright image coordinates to preview pixels; a 1280x720 buffer at
                // 90 degrees is 720x1280 upright, and on a 1080x1920 preview both factors are 1.5.
                val sx   = pw / imgW
                val sy   = ph / imgH

                var topSerial = ""; var topDenom  = 0
                var botSerial = ""; var botDenom  = 0

                // Textos acumulados por zona para el fallback
                val topZoneTexts = mutableListOf<String>()
                val botZoneTexts = mutableListOf<String>()

                for (block in visionText.textBlocks) {
                    for (line in block.lines) {
                        val bbox = line.boundingBox ?: continue
                        // Lines without a bounding box, or shorter than 2 characters after
                        // trimming, are ignored.
                        val raw  = line.text.trim(); if (raw.length < 2) continue
                        val sr   = RectF(bbox.left*sx, bbox.top*sy, bbox.right*sx, bbox.bottom*sy)
                        // Each zone is widened before the test, so one line can fall in both zones
                        // and is then recorded for both.
                        val inTop = overlaps(sr, overlay.topZone)
                        val inBot = overlaps(sr, overlay.bottomZone)
                        if (!inTop && !inBot) continue

                        // Acumular texto crudo por zona para el fallback
                        if (inTop) topZoneTexts.add(raw)
                        if (inBot) botZoneTexts.add(raw)

                        // Intentar extraer datos dentro de la zona visualizada
                        val denom  = extractDenom(raw)
                        val serial = extractSerial(raw)
                        // Within a zone only the first denomination and first serial found, in
                        // block and line order, are kept.
                        if (inTop) { if (denom > 0 && topDenom == 0) topDenom = denom; if (serial.isNotEmpty() && topSerial.isEmpty()) topSerial = serial }
                        if (inBot) { if (denom > 0 && botDenom == 0) botDenom = denom; if (serial.isNotEmpty() && botSerial.isEmpty()) botSerial = serial }
                    }
                }

                // FALLBACK ─ si las líneas sueltas no dieron denominación, se leen
                // todas las líneas de la zona como un solo bloque de texto.
                if (topDenom == 0 && topZoneTexts.isNotEmpty()) {
                    // The zone's lines are joined with spaces and searched once more with the same
                    // ordered patterns.
                    topDenom = extractDenom(topZoneTexts.joinToString(" "))
                }
                if (botDenom == 0 && botZoneTexts.isNotEmpty()) {
                    botDenom = extractDenom(botZoneTexts.joinToString(" "))
                }
                if (topSerial.isEmpty() && topZoneTexts.isNotEmpty()) {
                    // Zone texts are tried in order and the first nonempty serial is kept; with
                    // none, the serial stays empty.
                    topSerial = topZoneTexts.firstNotNullOfOrNull { extractSerial(it).takeIf { s -> s.isNotEmpty() } } ?: ""
                }
                if (botSerial.isEmpty() && botZoneTexts.isNotEmpty()) {
                    botSerial = botZoneTexts.firstNotNullOfOrNull { extractSerial(it).takeIf { s -> s.isNotEmpty() } } ?: ""
                }

                Log.d("OCR", "▲ serial=$topSerial denom=$topDenom | ▼ serial=$botSerial denom=$botDenom")
                val result = DualZoneResult(ZoneReading(topSerial, topDenom), ZoneReading(botSerial, botDenom))
                // onResult receives null only when both zone readings report isEmpty.
                onResult(if (result.top.isEmpty && result.bottom.isEmpty) null else result)
            }
            .addOnFailureListener { enhancedBitmap?.recycle(); onResult(null) }
            .addOnCompleteListener { isProcessing.set(false); imageProxy.close() }
    }

    /**
     * Three-digit forms are tried before two-digit ones, and word boundaries keep "20" from
     * matching inside "200"; "BS. 2O0" returns 200 from the first pattern, "SERIE 50" returns 50,
     * and text with no match returns 0.
     */
    private fun extractDenom(raw: String): Int {
        // Primero normalizar a mayúsculas para coincidir con patrones
        val up = raw.uppercase()
        // Probar los patrones en orden; gana el primero que dé una denominación válida
        for (pattern in denomPatterns) {
            // A pattern with no match skips to the next; only the first match of each pattern is
            // examined.
            val d = matchToDenom(pattern.find(up)?.value ?: continue)
            if (d > 0) return d
        }
        return 0
    }

    /**
     * O becomes 0 and every non-digit is dropped, so "BS.1O0" becomes "100"; any other digit
     * string yields 0.
     */
    private fun matchToDenom(m: String): Int {
        val clean = m.uppercase().replace("O","0").filter { it.isDigit() }
        return when (clean) { "200" -> 200; "100" -> 100; "50" -> 50; "20" -> 20; "10" -> 10; else -> 0 }
    }

    /**
     * Returns the serial without spaces, or an empty string when nothing qualifies.
     */
    private fun extractSerial(raw: String): String {
        val b = raw.trim().uppercase()
        // Atajo: serie PURAMENTE numerica (7-10 digitos) seguida de "B", sin prefijo de letra
        val pureNumericB = Regex("""(\d{7,10})\s?B$""").find(b)
        // The text must end in B; "1234567 B" gives "1234567B".
        if (pureNumericB != null) return pureNumericB.groupValues[1] + "B"
        // Variants are tried in buildVariants order, and the first whose cleaned match has at
        // least 6 characters wins; "B12O4567" fails as written because the regex stops at the O,
        // but its O-to-0 variant "B1204567" matches whole.
        return buildVariants(b).firstNotNullOfOrNull { v ->
            serialRegex.find(v)?.value?.replace(" ","")?.let { cleanSerial(it).takeIf { s -> s.length >= 6 } }
        } ?: ""
    }

    // Convierte el plano Y (luminancia) del buffer YUV a un Bitmap ARGB escala de gris
    private fun yuv420ToBitmap(proxy: ImageProxy): Bitmap {
        // Only plane 0, the luminance, is read, so the bitmap is grayscale.
        val yPlane   = proxy.planes[0]
        val buf      = yPlane.buffer.asReadOnlyBuffer()
        val rs       = yPlane.rowStride
        val ps       = yPlane.pixelStride
        val w        = proxy.width; val h = proxy.height
        val pixels   = IntArray(w * h)
        for (row in 0 until h) {
            for (col in 0 until w) {
                // Rows may be padded beyond the width, so row stride and pixel stride locate each
                // byte.
                val idx = row * rs + col * ps
                // Indices past the buffer end are skipped, leaving that pixel 0, which is
                // transparent black in ARGB.
                if (idx < buf.capacity()) {
                    val y = buf.get(idx).toInt() and 0xFF
                    pixels[row * w + col] = Color.rgb(y, y, y)
                }
            }
        }
        // The bitmap has the buffer's unrotated width and height.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    // Amplifica el contraste para mejorar la lectura OCR; libera el bitmap de entrada
    private fun enhanceBitmap(src: Bitmap): Bitmap {
        val out   = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Each color channel becomes 1.7 × value − 70 with alpha unchanged: 100 stays 100, 50
        // drops to 15, 150 rises to 185, and 200 clamps to 255.
        val cm    = ColorMatrix(floatArrayOf(
            1.70f, 0f,    0f,    0f, -70f,
            0f,    1.70f, 0f,    0f, -70f,
            0f,    0f,    1.70f, 0f, -70f,
            0f,    0f,    0f,    1f,  0f
        ))
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(cm) }
        canvas.drawBitmap(src, 0f, 0f, paint)
        // The input is recycled here, so callers must not use it after this call.
        src.recycle()
        return out
    }

    private fun overlaps(a: RectF, zone: RectF): Boolean {
        // The zone grows by a quarter of its width on each side and a quarter of its height above
        // and below; a 400x100 zone becomes 600x150.
        val ex = zone.width()*0.25f; val ey = zone.height()*0.25f
        return RectF.intersects(a, RectF(zone.left-ex, zone.top-ey, zone.right+ex, zone.bottom+ey))
    }

    /**
     * Strips spaces and applies the O→0, I/L→1 and S→5 replacements in stages; distinct keeps
     * first occurrences, so less altered variants are tried first.
     */
    private fun buildVariants(raw: String): List<String> {
        val b = raw.trim().uppercase(); val ns = b.replace(" ","")
        return listOf(b, ns,
            ns.replace("O","0"), ns.replace("I","1").replace("L","1"),
            ns.replace("O","0").replace("I","1").replace("L","1"),
            ns.replace("O","0").replace("I","1").replace("L","1").replace("S","5"),
            b.replace("O","0").replace("I","1")).distinct()
    }

    private fun cleanSerial(raw: String): String {
        val u = raw.uppercase().replace(" ","")
        val prefix = u.takeWhile { it.isLetter() }
        val rest   = u.drop(prefix.length)
        // A single trailing letter is kept as a suffix, and only the part between the leading
        // letters and it gets letter-to-digit replacement; "AB12O4S67C" becomes "AB1204567C".
        val suffix = if (rest.lastOrNull()?.isLetter() == true) rest.last().toString() else ""
        val digits = rest.dropLast(suffix.length)
            .replace("O","0").replace("I","1").replace("L","1").replace("S","5")
        return prefix + digits + suffix
    }

    /**
     * Returns false only when the sampled brightness variance is at most 300, a standard deviation
     * of about 17; for example, all-equal samples give 0. Any exception counts as content.
     */
    private fun hasContent(proxy: ImageProxy, norm: RectF): Boolean {
        return try {
            val plane = proxy.planes[0]; val buf = plane.buffer; val rs = plane.rowStride
            val w = proxy.width; val h = proxy.height
            // Fractions are scaled by the unrotated buffer size and clamped into it.
            val l = (norm.left*w).toInt().coerceIn(0,w-1); val t = (norm.top*h).toInt().coerceIn(0,h-1)
            val r = (norm.right*w).toInt().coerceIn(0,w-1); val b = (norm.bottom*h).toInt().coerceIn(0,h-1)
            var sum=0L; var cnt=0; val s = mutableListOf<Int>()
            // Every 8th row and column inside the rectangle is sampled.
            for(y in t until b step 8) for(x in l until r step 8) {
                val idx=y*rs+x; if(idx<buf.capacity()){val px=buf.get(idx).toInt() and 0xFF;sum+=px;s.add(px);cnt++}
            }
            // Fewer than 8 samples, as from a very small rectangle, count as content so the frame
            // is still recognized.
            if(cnt<8) return true; val mn=sum.toFloat()/cnt; var v=0f; for(px in s)v+=(px-mn)*(px-mn)
            (v/cnt) > 300f
        } catch(_:Exception){true}
    }

    /**
     * Returns 0..1 fractions of the buffer. At 90 degrees, preview x maps to buffer y, inverted;
     * at 270 degrees, preview y maps to buffer x, inverted.
     */
    private fun normalizeRect(r:RectF,pw:Int,ph:Int,iw:Int,ih:Int,rot:Int): RectF = when(rot){
        // On a 1000x2000 preview, rect (100, 200, 900, 600) maps at 90 degrees to (0.1, 0.1, 0.3,
        // 0.9) and at 0 degrees to (0.1, 0.1, 0.9, 0.3).
        90  -> RectF(r.top/ph, 1f-r.right/pw, r.bottom/ph, 1f-r.left/pw)
        270 -> RectF(1f-r.bottom/ph, r.left/pw, 1f-r.top/ph, r.right/pw)
        else -> RectF(r.left/pw, r.top/ph, r.right/pw, r.bottom/ph)
    }
}
