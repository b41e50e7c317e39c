// Stand-in for ML Kit's text recognition, which no reachable registry serves: Debian's tesseract
// (package tesseract-ocr) reads the image, and its TSV output gives the blocks, lines and boxes.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Task.of {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.upright().compress(Bitmap.CompressFormat.PNG, 100, it) }
            val proc = ProcessBuilder("tesseract", png.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = proc.inputStream.bufferedReader().readLines()
            if (proc.waitFor() != 0) throw IOException("tesseract failed: exit ${proc.exitValue()}")
            parse(tsv)
        } finally {
            png.delete()
        }
    }

    // Columns: level page block par line word left top width height conf text. Level 5 is a word;
    // words are joined into lines by (block, par, line) and lines into blocks, in reading order.
    private fun parse(tsv: List<String>): Text {
        val words = tsv.drop(1).map { it.split('\t') }
            .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.values.map { block ->
            Text.TextBlock(block.groupBy { it[3] to it[4] }.values.map { line ->
                val box = Rect()
                for (w in line) {
                    val (l, t) = w[6].toInt() to w[7].toInt()
                    box.union(l, t, l + w[8].toInt(), t + w[9].toInt())
                }
                Text.Line(line.joinToString(" ") { it[11] }, box)
            })
        }
        return Text(blocks)
    }
}
