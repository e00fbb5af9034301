package com.garrinia.desktop.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DtcParserTest {
    private fun codes(raw: String) = DtcParser.parseDtcPayload(raw, "ECM").map { it.code }

    @Test
    fun `mode 03 and 07 replies decode P C B U codes and skip zero padding`() {
        assertEquals(listOf("P0133", "C0100", "B0101", "U0121"), codes("43 01 33 41 00 81 01 C1 21 00 00"))
        assertEquals(listOf("P0301"), codes("47 03 01 00 00 00 00"))
        val dto = DtcParser.parseDtcPayload("43 03 00", "Двигатель").single()
        assertEquals("P0300", dto.code)
        assertEquals("High", dto.severity)
        assertEquals("Двигатель", dto.system)
        // Over CAN a count byte follows the mode byte.
        assertEquals(listOf("P0133", "P0234"), codes("43 02 01 33 02 34"))
    }

    @Test
    fun `a header pair inside the code data starts no message, and each line is its own message`() {
        assertEquals(listOf("P0470", "P1234"), codes("43 04 70 12 34 00 00"))
        assertEquals(listOf("P0580", "P1234"), codes("43 05 80 12 34 00 00"))
        assertEquals(listOf("P0133", "P0234"), codes("SEARCHING...\r43 01 33 00 00 00 00\r43 02 34 00 00 00 00"))
    }

    @Test
    fun `UDS 59 02 and KWP 58 replies decode their records`() {
        // After 59 02 the availability mask, then four bytes a record: three DTC bytes and a status.
        assertEquals(listOf("C0035", "B0001"), codes("59 02 FF 40 35 00 08 80 01 00 09"))
        // After 58 a count, then three bytes a record: two code bytes and a status byte.
        assertEquals(listOf("U0100", "P0420"), codes("58 02 C1 00 20 04 20 20"))
    }

    @Test
    fun `NO DATA, ERROR and an empty reply give no codes`() {
        assertTrue(codes("NO DATA").isEmpty())
        assertTrue(codes("CAN ERROR").isEmpty())
        assertTrue(codes("").isEmpty())
    }
}
