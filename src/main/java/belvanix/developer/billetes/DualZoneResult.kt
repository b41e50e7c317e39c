package belvanix.developer.billetes

/**
 * Lectura de un frame: zona superior e inferior. Objeto inmutable.
 */
data class DualZoneResult(
    val top: ZoneReading,
    val bottom: ZoneReading
) {
    /**
     * Both zones read something, so each one adds its part of the note.
     */
    val isComplementary: Boolean get() = !top.isEmpty && !bottom.isEmpty

    // The top zone wins when both zones read a serial or a value.
    val serial: String get() = top.serial.ifEmpty { bottom.serial }
    val denomination: Int get() = if (top.hasDenom()) top.denomination else bottom.denomination
}
