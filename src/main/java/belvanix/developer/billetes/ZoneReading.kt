package belvanix.developer.billetes

/**
 * Lectura de una zona: serial y denominación. Objeto inmutable.
 */
data class ZoneReading(
    val serial: String = "",
    val denomination: Int = 0
) {
    fun hasSerial(): Boolean = serial.isNotEmpty()
    fun hasDenom(): Boolean = denomination > 0
    /**
     * A negative denomination makes this false, although hasDenom() is also false.
     */
    val isEmpty: Boolean get() = serial.isEmpty() && denomination == 0
}
