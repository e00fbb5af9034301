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
    }

    @Test
    fun `UDS 59 02 and KWP 58 replies decode their records`() {
        // After 59 02, three bytes a record: two code bytes and a status byte.
        assertEquals(listOf("C0035", "B0001"), codes("59 02 40 35 08 80 01 09"))
        assertEquals(listOf("U0100", "P0420"), codes("58 C1 00 04 20"))
    }

    @Test
    fun `NO DATA, ERROR and an empty reply give no codes`() {
        assertTrue(codes("NO DATA").isEmpty())
        assertTrue(codes("CAN ERROR").isEmpty())
        assertTrue(codes("").isEmpty())
    }
}
