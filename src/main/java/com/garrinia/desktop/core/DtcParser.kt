package com.garrinia.desktop.core

object DtcParser {
    private val commonCodes = mapOf(
        "P0100" to "Неисправность цепи датчика расхода воздуха (MAF)",
        "P0101" to "Выход сигнала датчика расхода воздуха (MAF) из допустимого диапазона",
        "P0102" to "Низкий уровень выходного сигнала датчика MAF",
        "P0103" to "Высокий уровень выходного сигнала датчика MAF",
        "P0110" to "Неисправность датчика температуры впускного воздуха (IAT)",
        "P0115" to "Неисправность цепи датчика температуры охлаждающей жидкости (ECT)",
        "P0118" to "Высокий уровень сигнала датчика температуры ОЖ (ECT)",
        "P0120" to "Неисправность датчика положения дроссельной заслонки (TPS)",
        "P0130" to "Неисправность цепи датчика кислорода (Bank 1 Sensor 1)",
        "P0133" to "Медленный отклик датчика кислорода (Bank 1 Sensor 1)",
        "P0135" to "Неисправность подогревателя датчика кислорода (Bank 1 Sensor 1)",
        "P0171" to "Слишком бедная смесь (Bank 1)",
        "P0172" to "Слишком богатая смесь (Bank 1)",
        "P0300" to "Случайные/множественные пропуски зажигания (воспламенения)",
        "P0301" to "Пропуски зажигания в 1-м цилиндре",
        "P0302" to "Пропуски зажигания во 2-м цилиндре",
        "P0303" to "Пропуски зажигания в 3-м цилиндре",
        "P0304" to "Пропуски зажигания в 4-м цилиндре",
        "P0335" to "Неисправность в цепи датчика положения коленвала (CKP)",
        "P0340" to "Неисправность в цепи датчика положения распредвала (CMP)",
        "P0420" to "Эффективность катализатора ниже порога (Bank 1)",
        "P0500" to "Неисправность датчика скорости автомобиля (VSS)",
        "P0505" to "Неисправность регулятора холостого хода (IAC)",
        "P0606" to "Ошибка процессора блока управления двигателем (ECM/PCM)",
        "P0700" to "Общая неисправность системы управления АКПП (TCU)",
        "C0035" to "Неисправность датчика скорости переднего левого колеса (ABS)",
        "C0040" to "Неисправность датчика скорости переднего правого колеса (ABS)",
        "C0045" to "Неисправность датчика скорости заднего левого колеса (ABS)",
        "C0050" to "Неисправность датчика скорости заднего правого колеса (ABS)",
        "B0001" to "Обрыв цепи запала подушки безопасности водителя (SRS)",
        "B0002" to "Короткое замыкание в цепи запала подушки безопасности (SRS)",
        "U0100" to "Потеря связи с блоком управления двигателем (ECM)",
        "U0101" to "Потеря связи с блоком управления трансмиссией (TCM)",
        "U0121" to "Потеря связи с блоком управления тормозной системой (ABS)"
    )

    fun parseDtcPayload(rawResponse: String, system: String): List<DtcCodeDTO> {
        // Only letters and digits survive, so spaces, colons and prompt characters go and "NO
        // DATA" becomes "NODATA" before the checks below.
        val clean = rawResponse.filter { it.isLetterOrDigit() }.uppercase()
        if (clean.contains("NODATA") || clean.contains("ERROR") || clean.isEmpty()) return emptyList()
        // Each reply line is one message that starts with its header, so a header pair inside the
        // code data is never taken for the start of a message.
        val messages = rawResponse.split('\r', '\n').map { line -> line.filter { it.isLetterOrDigit() }.uppercase() }

        val result = mutableListOf<String>()

        // 1. OBD2 ISO 15765 Mode 03, Mode 07, Mode 0A parsing
        val replyModes = listOf("43", "47", "4A")
        for (m in replyModes) {
            // The mode byte must be followed by at least four characters, one full two-byte code.
            for (msg in messages.filter { it.startsWith(m) && it.length >= 6 }) {
                // Over CAN a count byte follows the mode byte, which makes the message an even
                // number of bytes; the 7-byte messages of the older protocols have none.
                val hexData = msg.substring(if (msg.length % 4 == 0) 4 else 2)
                // Parse pairs of bytes
                var i = 0
                // Stops while four characters remain, so the substrings never run past the end.
                // With 10 characters, i takes the values 0 and 4, and the last 2 are ignored.
                while (i < hexData.length - 3) {
                    val byte1 = hexData.substring(i, i + 2)
                    val byte2 = hexData.substring(i + 2, i + 4)
                    if (byte1 != "00" || byte2 != "00") {
                        val code = decodeObd2HexDtc(byte1, byte2)
                        if (code != null) result.add(code)
                    }
                    i += 4
                }
            }
        }

        // 2. UDS ISO 14229 Mode 19 (Read DTC Information) parsing (Reported response starts with 59 02)
        for (msg in messages.filter { it.startsWith("5902") }) {
            // Skips the status availability mask, then steps over 4-byte records (three DTC bytes
            // and a status byte), decoding the first two bytes of each
            val hexData = msg.drop(6)
            var i = 0
            // Each record is eight characters long and only starts if all eight are present.
            while (i < hexData.length - 7) {
                val byte1 = hexData.substring(i, i + 2)
                val byte2 = hexData.substring(i + 2, i + 4)
                if (byte1 != "00" || byte2 != "00") {
                    val code = decodeObd2HexDtc(byte1, byte2)
                    if (code != null) result.add(code)
                }
                i += 8
            }
        }

        // 3. KWP2000 Mode 18 response handling: 58, a count byte, then 3-byte records of two code
        // bytes and a status byte
        for (msg in messages.filter { it.startsWith("58") }) {
            val hexData = msg.drop(4)
            var i = 0
            while (i < hexData.length - 3) {
                val byte1 = hexData.substring(i, i + 2)
                val byte2 = hexData.substring(i + 2, i + 4)
                if (byte1 != "00" || byte2 != "00") {
                    val code = decodeObd2HexDtc(byte1, byte2)
                    if (code != null) result.add(code)
                }
                i += 6
            }
        }

        // distinct() keeps the order in which codes were first seen.
        return result.distinct().map { code ->
            val desc = commonCodes[code] ?: "Код неисправности производителя ($code)"
            // High severity for codes starting with P03, P06 or B00
            val sev = if (code.startsWith("P03") || code.startsWith("P06") || code.startsWith("B00")) "High" else "Medium"
            DtcCodeDTO(
                code = code,
                description = desc,
                system = system,
                severity = sev,
                recommendation = "Рекомендуется проверить состояние датчиков и электрических разъемов системы $system."
            )
        }
    }

    /**
     * Example: "01","33" gives P, 0, 1, 3, 3, so P0133. "C1","00" has top bits 11, which gives
     * U0100.
     */
    private fun decodeObd2HexDtc(b1Hex: String, b2Hex: String): String? {
        // Non-hex letters kept by the filter, such as G to Z, make the pair yield no code.
        val b1 = b1Hex.toIntOrNull(16) ?: return null
        val b2 = b2Hex.toIntOrNull(16) ?: return null

        val systemType = (b1 and 0xC0) shr 6
        val prefix = when (systemType) {
            0 -> "P"
            1 -> "C"
            2 -> "B"
            3 -> "U"
            else -> "P"
        }

        // Only two bits are used, so the second character is always 0 to 3.
        val digit2 = (b1 and 0x30) shr 4
        val digit3 = b1 and 0x0F
        val digit4 = (b2 and 0xF0) shr 4
        val digit5 = b2 and 0x0F

        val str = "$prefix${digit2.toString(16).uppercase()}${digit3.toString(16).uppercase()}${digit4.toString(16).uppercase()}${digit5.toString(16).uppercase()}"
        // An all-zero pair decodes to P0000, which means no code.
        return if (str == "P0000") null else str
    }
}
