/*
 * Tests DesktopObdHelper against the ELM327 python process, checking both what each call returns
 * and what it publishes to the shared DesktopDataHolder flows. Every test must call connectWifi
 * successfully before monitoring, scanning or clearing. After each test the helper disconnects and
 * the process is closed. DesktopDataHolder is a shared object, so values set in one test stay
 * visible to the next unless a later call overwrites them.
 */
package com.garrinia.desktop.connection

import com.garrinia.desktop.core.DesktopDataHolder
import com.garrinia.desktop.core.VehicleManufacturer
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopObdHelperTest {
    /**
     * JUnit's default per-method lifecycle creates a new helper and a new ELM327 process for each
     * test.
     */
    private val helper = DesktopObdHelper()
    private val stub = elm327StandIn()

    @AfterEach
    fun close() {
        // The helper disconnects before the process it talks to is destroyed.
        helper.disconnect()
        stub.close()
    }

    @Test
    fun `Wi-Fi connect runs the ELM327 init, and an adapter answering '?' and a name that is no port are refused`() = runBlocking {
        assertTrue(helper.connectWifi("127.0.0.1", stub.port))
        assertTrue(DesktopDataHolder.isConnected.value)
        assertEquals("Wi-Fi: 127.0.0.1:${stub.port}", DesktopDataHolder.connectedDeviceName.value)
        // StandIn records lines as "[link] header command", so endsWith matches the command
        // whatever link and header precede it.
        assertTrue(stub.lines.any { it.endsWith("ATE0") } && stub.lines.any { it.endsWith("ATI") })

        // A loopback socket on a free port with a backlog of one; the thread answers every byte it
        // reads with "?\r\r>", so each init command comes back as not understood.
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) {
                server.accept().use { s -> while (s.getInputStream().read() != -1) s.getOutputStream().write("?\r\r>".toByteArray()) }
            }
            // Besides returning false, the refused connect must leave isConnected false.
            assertFalse(helper.connectWifi("127.0.0.1", server.localPort))
            assertFalse(DesktopDataHolder.isConnected.value)
        }
        // The placeholder that the port combos show when there are no ports.
        assertFalse(helper.connectSerial("Нет доступных COM-портов"))
    }

    @Test
    fun `monitoring fills the speed, RPM, coolant, voltage, load and fuel flows`() = runBlocking {
        assertTrue(helper.connectWifi("127.0.0.1", stub.port))
        helper.startMonitoring()
        // waitUntil polls every 50 ms for up to 15 s; once the fuel-per-100-km flow leaves its
        // placeholder, the other flows are asserted with no further wait.
        waitUntil { DesktopDataHolder.fuel100kmFlow.value != "-- L/100km" }
        helper.stopMonitoring()
        assertEquals("60 km/h", DesktopDataHolder.speedFlow.value)
        assertEquals("1726 RPM", DesktopDataHolder.rpmFlow.value)
        assertEquals("90 °C", DesktopDataHolder.coolantTempFlow.value)
        assertEquals("12.6V", DesktopDataHolder.voltageFlow.value)
        assertEquals("50 %", DesktopDataHolder.engineLoadFlow.value)
        // MAF 5.00 g/s: 5 * 3600 / 12054 L/h, and per 100 km at 60 km/h.
        assertEquals("%.1f L/h".format(5 * 3600 / 12054.0), DesktopDataHolder.fuelRateFlow.value)
        // Worked numbers: 5 * 3600 / 12054 is about 1.49, shown as "1.5 L/h"; divided by 60 and
        // multiplied by 100 that is about 2.49, shown as "2.5 L/100km".
        assertEquals("%.1f L/100km".format(5 * 3600 / 12054.0 / 60 * 100), DesktopDataHolder.fuel100kmFlow.value)
    }

    @Test
    fun `DTC scan gathers engine, ABS and SRS codes over CAN and K-line, one per code`() = runBlocking {
        assertTrue(helper.connectWifi("127.0.0.1", stub.port))
        val vag = helper.scanAllDtc(VehicleManufacturer.VAG)
        // Engine codes come first, then the ABS and SRS codes, each code once.
        assertEquals(listOf("P0301", "P0133", "P0420", "C0035", "U0100", "B0001"), vag.map { it.code })
        assertEquals("Тормозная система (ABS/ESP)", vag.single { it.code == "U0100" }.system)
        // The scan also publishes its result to dtcList.
        assertEquals(vag, DesktopDataHolder.dtcList.value)

        val vaz = helper.scanAllDtc(VehicleManufacturer.VAZ)
        assertEquals(listOf("P0301", "P0133", "P0420", "C0040", "B0002"), vaz.map { it.code })
        // The VAZ scan must have sent 1800FF00 under both of these K-line headers.
        assertTrue(stub.lines.any { it.endsWith("8228F1 1800FF00") } && stub.lines.any { it.endsWith("8258F1 1800FF00") })
    }

    @Test
    fun `an engine off CAN, the scan leaves the adapter on auto, the clear reaches the CAN blocks, and an unanswered clear fails`() = runBlocking {
        // A temporary car state: the engine block 7E0 on protocol "3" and blocks 713 and 715 on
        // protocol "6", each with one code.
        val state = File.createTempFile("car", ".json").apply { deleteOnExit() }
        state.writeText("""{"readings": {"speed": 60}, "blocks": {"7E0": {"protocol": "3", "codes": ["P0301"]},
            "713": {"protocol": "6", "codes": ["C0035"]}, "715": {"protocol": "6", "codes": ["B0001"]}}}""")
        StandIn("stubs/elm327/elm327_stub.py", state.path, "--port", "0").use { kLine ->
            assertTrue(helper.connectWifi("127.0.0.1", kLine.port))
            val found = helper.scanAllDtc(VehicleManufacturer.VAG)
            assertEquals(listOf("P0301", "C0035", "B0001"), found.map { it.code })
            // After the scan has moved between blocks, a raw 010D request still gets the speed
            // reply from this state.
            assertEquals("41 0D 3C", helper.sendRawToStream("010D"))

            helper.disconnect()
            // Clearing while disconnected returns false and leaves the scanned list in dtcList.
            assertFalse(helper.clearDtc(VehicleManufacturer.VAG))
            assertEquals(found, DesktopDataHolder.dtcList.value)

            assertTrue(helper.connectWifi("127.0.0.1", kLine.port))
            // After reconnecting, the clear succeeds, empties dtcList, and a fresh scan then finds
            // no code in any block.
            assertTrue(helper.clearDtc(VehicleManufacturer.VAG))
            assertTrue(DesktopDataHolder.dtcList.value.isEmpty())
            assertTrue(helper.scanAllDtc(VehicleManufacturer.VAG).isEmpty())
        }
    }
}
