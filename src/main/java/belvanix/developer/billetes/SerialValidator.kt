package belvanix.developer.billetes

object SerialValidator {

    data class ValidationResult(
        val serieLetter: String,
        val isSerieB: Boolean,
        val isInvalidRange: Boolean,
        val isValid: Boolean,
        val serialNumber: Long?
    )

    // NOTA: el rango 10 tiene el gap 77.550.000–78.000.000 que NO es inválido
    private val INVALID_RANGES_10 = listOf(
        77100001..77550000L,
        78000001..78450000L,
        78900001..96350000L,
        96350001..96800000L,
        96800001..97250000L,
        98150001..98600000L,
        104900001..105350000L,
        105350001..105800000L,
        106700001..107150000L,
        107600001..108050000L,
        108050001..108500000L,
        109400001..109850000L
    )

    private val INVALID_RANGES_20 = listOf(
        87280145..91646549L,
        96650001..97100000L,
        99800001..100250000L,
        100250001..100700000L,
        109250001..109700000L,
        110600001..111050000L,
        111050001..111500000L,
        111950001..112400000L,
        112400001..112850000L,
        112850001..113300000L,
        114200001..114650000L,
        114650001..115100000L,
        115100001..115550000L,
        118700001..119150000L,
        119150001..119600000L,
        120500001..120950000L
    )

    private val INVALID_RANGES_50 = listOf(
        67250001..67700000L,
        69050001..69500000L,
        69500001..69950000L,
        69950001..70400000L,
        70400001..70850000L,
        70850001..71300000L,
        76310012..85139995L,
        86400001..86850000L,
        90900001..91350000L,
        91800001..92250000L
    )

    fun validate(serial: String, denomination: Int): ValidationResult {
        when (denomination) {
            // 100 and 200 skip letter detection, so serieLetter is empty and every digit in the
            // input counts, including any before the letter.
            100, 200 -> {
                // No hay validación de rangos para estas denominaciones
                val serialNum = extractNormalizedNumber(serial)
                return ValidationResult(
                    serieLetter = "",
                    isSerieB = false,
                    isInvalidRange = false,
                    isValid = true,
                    serialNumber = serialNum
                )
            }
        }

        // Trimming matters because a trailing space would hide the series letter from the
        // last-character checks.
        val upper = serial.uppercase().trim()

        // Detectar si termina con letra-serie
        // Formato A: letra al final tras espacio
        // Formato B: "RB0007172F" -> letra al final sin espacio
        val serieLetter = extractSerieLetter(upper)

        // Extraer dígitos y normalizar (quitar ceros a la izquierda)
        val serialDigits = extractDigits(upper)
        val serialNumber = normalizeNumber(serialDigits)

        // Solo los billetes serie "B" se validan contra rangos
        if (serieLetter != "B") {
            return ValidationResult(
                serieLetter = serieLetter,
                isSerieB = false,
                isInvalidRange = false,
                isValid = true,
                serialNumber = serialNumber
            )
        }

        // Denominations other than 10, 20 and 50 match no range, so their B notes are always
        // valid.
        val ranges = when (denomination) {
            10 -> INVALID_RANGES_10
            20 -> INVALID_RANGES_20
            50 -> INVALID_RANGES_50
            else -> emptyList()
        }

        // A serial with no digits (or too many for a Long) has a null number and is never flagged
        // as invalid, so such a B note comes back valid.
        val isInvalid = serialNumber != null && ranges.any { range ->
            serialNumber in range
        }

        return ValidationResult(
            serieLetter = "B",
            isSerieB = true,
            isInvalidRange = isInvalid,
            isValid = !isInvalid,
            serialNumber = serialNumber
        )
    }

    private fun extractSerieLetter(upper: String): String {
        val trimmed = upper.trim()

        // Patrones conocidos:
        // "E  87204709H" o "E87204709H" -> letra al final precedida por número
        // "RB0007172F" -> letra al final precedida por número
        // letra al final precedida por espacio
        if (trimmed.length >= 2) {
            val last = trimmed.last()
            // Si el último caracter es una letra y el anterior no es letra (puede ser espacio o dígito)
            if (last.isLetter() && trimmed[trimmed.length - 2] == ' ') {
                return last.toString()
            }
            if (last.isLetter() && trimmed[trimmed.length - 2].isDigit()) {
                return last.toString()
            }
        }
        return ""
    }

    private fun extractDigits(upper: String): String {
        // Quitar la letra-serie del final si la hay
        val withoutSerieLetter = if (upper.length >= 2 && upper.last().isLetter() && upper[upper.length - 2] == ' ') {
            // Drops the space and the letter together, then trims any spaces left before them.
            upper.dropLast(2).trim()
        } else if (upper.length >= 2 && upper.last().isLetter() && upper[upper.length - 2].isDigit()) {
            upper.dropLast(1)
        } else {
            upper
        }
        // Letters and spaces inside the serial are discarded, so "E 872 04709" gives "87204709".
        return withoutSerieLetter.filter { it.isDigit() }
    }

    private fun normalizeNumber(digits: String): Long? {
        if (digits.isEmpty()) return null
        // Quitar ceros a la izquierda: "07172" -> "7172"
        val normalized = digits.trimStart('0')
        // "000" trims to empty but is all zeros, so it yields 0 rather than null.
        return if (normalized.isEmpty()) {
            // Todo ceros: devolver 0
            if (digits.all { it == '0' }) 0L else null
        } else {
            // More digits than a Long holds gives null, which validate treats as not in range.
            normalized.toLongOrNull()
        }
    }

    private fun extractNormalizedNumber(serial: String): Long? {
        val digits = serial.filter { it.isDigit() }
        return normalizeNumber(digits)
    }
}
