/*
 * Reads mileage values from a vehicle over an OBD link and wraps them in an AntiFraudVerdict.
 * analyzeOdometer first asks for standard PID 0131, decoded by parseDistanceAfterClear. It then
 * runs one manufacturer-specific request chosen by mfr, finds the positive-response marker in the
 * cleaned hex and joins three bytes big-endian. Each value that decodes is added as a
 * BlockMileageResult, and the report text depends only on whether any were collected. The AT
 * commands change the adapter's header and protocol, and nothing here sets them back.
 */
package com.garrinia.desktop.core

import com.garrinia.desktop.connection.DesktopObdHelper

object MileageService {

    suspend fun analyzeOdometer(helper: DesktopObdHelper, mfr: VehicleManufacturer): AntiFraudVerdict {
        // Entries keep a fixed order: the standard OBD2 value first, then at most one manufacturer
        // value.
        val blockResults = mutableListOf<BlockMileageResult>()

        // 1. Standard OBD2: distance traveled since DTCs cleared
        val distAfterClearHex = helper.sendRawToStream("0131", 500L) // PID 0x31: Distance traveled since DTCs cleared
        val distAfterClear = parseDistanceAfterClear(distAfterClearHex)
        // A decoded zero is still recorded here, while the manufacturer value is only kept when
        // greater than zero.
        if (distAfterClear != null) {
            blockResults.add(
                BlockMileageResult(
                    blockName = "OBD2: Пробег после сброса кодов",
                    mileageKm = distAfterClear,
                    status = "OK"
                )
            )
        }

        // 2. Manufacturer specific Makes km
        val makeKmResult = when (mfr) {
            VehicleManufacturer.VAG -> {
                helper.sendRawToStream("ATSH7E0", 150L)
                // Dropping spaces and other separators leaves two characters per byte, so offsets
                // from the marker count bytes. Uppercasing lets the marker match whatever case the
                // adapter uses.
                val hex = helper.sendRawToStream("222001", 1200L).filter { it.isLetterOrDigit() }.uppercase()
                val idx = hex.indexOf("622001")
                // Needs 12 characters: 6 for the marker plus 6 for three bytes. For example, "62
                // 20 01 01 86 A0" gives 1*65536 + 0x86*256 + 0xA0 = 100000.
                if (idx != -1 && hex.length >= idx + 12) {
                    // Byte B4, B5, B6
                    val b4 = hex.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 0
                    val b5 = hex.substring(idx + 8, idx + 10).toIntOrNull(16) ?: 0
                    // A pair that is not valid hex becomes 0 instead of aborting the read.
                    val b6 = hex.substring(idx + 10, idx + 12).toIntOrNull(16) ?: 0
                    (b4 * 65536) + (b5 * 256) + b6
                } else null
            }
            VehicleManufacturer.PEUGEOT, VehicleManufacturer.CITROEN -> {
                helper.sendRawToStream("ATSH8210F1", 150L)
                val hex = helper.sendRawToStream("2180", 1200L).filter { it.isLetterOrDigit() }.uppercase()
                val idx = hex.indexOf("6180")
                // 30 characters is the 4-character marker plus 26 data characters, exactly enough
                // for the substring ending at 26 below.
                if (idx != -1 && hex.length >= idx + 30) {
                    // P0, P1, P2 at offsets 20, 22, 24 of the data after the 6180 header
                    val dataHex = hex.substring(idx + 4)
                    val p0 = dataHex.substring(20, 22).toIntOrNull(16) ?: 0
                    val p1 = dataHex.substring(22, 24).toIntOrNull(16) ?: 0
                    val p2 = dataHex.substring(24, 26).toIntOrNull(16) ?: 0
                    (p0 * 65536) + (p1 * 256) + p2
                } else null
            }
            VehicleManufacturer.BMW -> {
                // The BMW and Mercedes branches repeat the VAG request and decoding exactly, so a
                // change to one has to be copied to the others.
                helper.sendRawToStream("ATSH7E0", 150L)
                val hex = helper.sendRawToStream("222001", 1200L).filter { it.isLetterOrDigit() }.uppercase()
                val idx = hex.indexOf("622001")
                if (idx != -1 && hex.length >= idx + 12) {
                    val b4 = hex.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 0
                    val b5 = hex.substring(idx + 8, idx + 10).toIntOrNull(16) ?: 0
                    val b6 = hex.substring(idx + 10, idx + 12).toIntOrNull(16) ?: 0
                    (b4 * 65536) + (b5 * 256) + b6
                } else null
            }
            VehicleManufacturer.MERCEDES -> {
                helper.sendRawToStream("ATSH7E0", 150L)
                val hex = helper.sendRawToStream("222001", 1200L).filter { it.isLetterOrDigit() }.uppercase()
                val idx = hex.indexOf("622001")
                if (idx != -1 && hex.length >= idx + 12) {
                    val b4 = hex.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 0
                    val b5 = hex.substring(idx + 8, idx + 10).toIntOrNull(16) ?: 0
                    val b6 = hex.substring(idx + 10, idx + 12).toIntOrNull(16) ?: 0
                    (b4 * 65536) + (b5 * 256) + b6
                } else null
            }
            VehicleManufacturer.VAZ, VehicleManufacturer.GAZ, VehicleManufacturer.UAZ -> {
                helper.sendRawToStream("ATSP5", 400L)
                helper.sendRawToStream("ATSH8210F1", 150L)
                // The reply to 1081 is discarded; only the 2101 reply below is parsed.
                helper.sendRawToStream("1081", 400L)
                val hex = helper.sendRawToStream("2101", 1200L).filter { it.isLetterOrDigit() }.uppercase()
                val idx = hex.indexOf("6101")
                // 54 is the 48-character offset plus 6 characters for the three mileage bytes.
                if (idx != -1 && hex.length >= idx + 54) {
                    // Three mileage bytes 48 characters from the start of the 6101 header: data
                    // bytes 22 to 24, ahead of the fuel rate in bytes 26 and 27 (ManufacturerPidService)
                    val mileageHex = hex.substring(idx + 48, idx + 54)
                    val p0 = mileageHex.substring(0, 2).toIntOrNull(16) ?: 0
                    val p1 = mileageHex.substring(2, 4).toIntOrNull(16) ?: 0
                    val p2 = mileageHex.substring(4, 6).toIntOrNull(16) ?: 0
                    (p0 * 65536) + (p1 * 256) + p2
                } else null
            }
            else -> null
        }

        // A missing value or a value of zero adds no entry.
        if (makeKmResult != null && makeKmResult > 0) {
            blockResults.add(
                BlockMileageResult(
                    blockName = "ЭБУ Двигателя (Маточный одометр)",
                    mileageKm = makeKmResult,
                    status = "Считано"
                )
            )
        }

        // The message only reports whether something was read, not which source it came from.
        val reportStatus = if (blockResults.isEmpty()) {
            "Блоки автомобиля не передали значение физического одометра по стандартному протоколу."
        } else {
            "Данные успешно прочитаны из блоков управления."
        }

        return AntiFraudVerdict(
            results = blockResults,
            verdict = reportStatus,
            0
        )
    }

    /**
     * Decodes the standard reply "41 31 A B" as A*256 + B kilometres, for example "41 31 01 F4"
     * gives 500. Returns null when the marker or its two data bytes are absent.
     */
    private fun parseDistanceAfterClear(raw: String): Int? {
        val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
        val idx = clean.indexOf("4131")
        // 8 characters cover the 4-character marker and two data bytes.
        if (idx != -1 && clean.length >= idx + 8) {
            val a = clean.substring(idx + 4, idx + 6).toIntOrNull(16) ?: 0
            val b = clean.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 0
            return (a * 256) + b
        }
        return null
    }
}
