/*
 * Checks serial validation, the top-wins merge of DualZoneResult and TextAnalyzer's private text
 * extraction, the last by reflection.
 */
package belvanix.developer.billetes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * "Observed" here means validate reports the serial as falling in an invalid range.
     */
    private fun observed(serial: String, denomination: Int) =
        SerialValidator.validate(serial, denomination).isInvalidRange

    @Test
    fun onlySerieBOfTenTwentyAndFiftyIsCheckedAgainstTheRanges() {
        val high = SerialValidator.validate("87204710 B", 200)
        // Value 200 is not 10, 20 or 50, so a trailing B is not taken as serie B and the letter
        // stays empty.
        assertFalse(high.isSerieB); assertTrue(high.isValid); assertEquals("", high.serieLetter)
        val other = SerialValidator.validate("87204710 A", 10)
        assertFalse(other.isSerieB); assertEquals("A", other.serieLetter)
        assertTrue(observed("87204710 B", 10))
        assertTrue(observed("100300000B", 20))
        assertTrue(observed("70000000 B", 50))
    }

    @Test
    fun serieBOutsideTheRangesAndInTheTenGapIsValid() {
        assertFalse(observed("77600000 B", 10))
        assertFalse(observed("50000000 B", 10))
        assertTrue(SerialValidator.validate("77600000 B", 10).isSerieB)
    }

    @Test
    fun spacesAndLeadingZerosDoNotHideTheNumberOrTheLetter() {
        // Spaces, leading zeros and a lowercase letter are expected to normalise to 87204710 and
        // B.
        val r = SerialValidator.validate(" 0087 204 710 b ", 10)
        assertEquals(87204710L, r.serialNumber); assertEquals("B", r.serieLetter); assertTrue(r.isInvalidRange)
        assertEquals(0L, SerialValidator.validate("000 B", 10).serialNumber)
    }

    @Test
    fun aFrameIsComplementaryOnlyWhenBothZonesReadSomething() {
        val pair = DualZoneResult(ZoneReading("87204710B", 0), ZoneReading("", 10))
        assertTrue(pair.isComplementary)
        assertEquals("87204710B", pair.serial); assertEquals(10, pair.denomination)
        assertFalse(DualZoneResult(ZoneReading("87204710B", 10), ZoneReading()).isComplementary)
        // Top value 20 wins over bottom 50, even though only the bottom read a serial.
        assertEquals(20, DualZoneResult(ZoneReading("", 20), ZoneReading("X1", 50)).denomination)
    }

    @Test
    fun analyzerReadsValuesAndSerialsAsTheNotePrintsThem() {
        // The first argument throws if it is ever called, so these calls pass only if extraction
        // never asks for the overlay.
        val analyzer = TextAnalyzer({ error("no overlay") }, { 0 }, { 0 }, {}, {})
        fun call(name: String, raw: String): Any = TextAnalyzer::class.java
            .getDeclaredMethod(name, String::class.java).apply { isAccessible = true }.invoke(analyzer, raw)
        assertEquals(200, call("extractDenom", "Bs. 2O0"))
        assertEquals(50, call("extractDenom", "BS50"))
        assertEquals(0, call("extractDenom", "87204710 B"))
        assertEquals("87204710B", call("extractSerial", "87204710 B"))
        // Spaces are dropped and each O among the digits is read as 0, while the leading E stays.
        assertEquals("E87204709B", call("extractSerial", "E 872O47O9 B"))
        assertEquals("", call("extractSerial", "Bs 10"))
    }
}
