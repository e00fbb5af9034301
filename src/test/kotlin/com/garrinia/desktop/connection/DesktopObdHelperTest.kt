package com.garrinia.desktop.connection

import com.garrinia.desktop.core.DesktopDataHolder
import com.garrinia.desktop.core.VehicleManufacturer
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopObdHelperTest {
    private val helper = DesktopObdHelper()
    private val stub = elm327StandIn()

    @AfterEach
    fun close() {
        helper.disconnect()
        stub.close()
    }

    @Test
    fun `Wi-Fi connect runs the ELM327 init, and an adapter answering '?' is refused`() = runBlocking {
        assertTrue(helper.connectWifi("127.0.0.1", stub.port))
        assertTrue(DesktopDataHolder.isConnected.value)
        assertEquals("Wi-Fi: 127.0.0.1:${stub.port}", DesktopDataHolder.connectedDeviceName.value)
        assertTrue(stub.lines.any { it.endsWith("ATE0") } && stub.lines.any { it.endsWith("ATI") })

        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) {
                server.accept().use { s -> while (s.getInputStream().read() != -1) s.getOutputStream().write("?\r\r>".toByteArray()) }
            }
            assertFalse(helper.connectWifi("127.0.0.1", server.localPort))
            assertFalse(DesktopDataHolder.isConnected.value)
        }
    }

    @Test
    fun `monitoring fills the speed, RPM, coolant, voltage, load and fuel flows`() = runBlocking {
        assertTrue(helper.connectWifi("127.0.0.1", stub.port))
        helper.startMonitoring()
        waitUntil { DesktopDataHolder.fuel100kmFlow.value != "-- L/100km" }
        helper.stopMonitoring()
        assertEquals("60 km/h", DesktopDataHolder.speedFlow.value)
        assertEquals("1726 RPM", DesktopDataHolder.rpmFlow.value)
        assertEquals("90 °C", DesktopDataHolder.coolantTempFlow.value)
        assertEquals("12.6V", DesktopDataHolder.voltageFlow.value)
        assertEquals("50 %", DesktopDataHolder.engineLoadFlow.value)
        // MAF 5.00 g/s: 5 * 3600 / 12054 L/h, and per 100 km at 60 km/h.
        assertEquals("%.1f L/h".format(5 * 3600 / 12054.0), DesktopDataHolder.fuelRateFlow.value)
        assertEquals("%.1f L/100km".format(5 * 3600 / 12054.0 / 60 * 100), DesktopDataHolder.fuel100kmFlow.value)
    }

    @Test
    fun `DTC scan gathers engine, ABS and SRS codes over CAN and K-line, one per code`() = runBlocking {
        assertTrue(helper.connectWifi("127.0.0.1", stub.port))
        val vag = helper.scanAllDtc(VehicleManufacturer.VAG)
        assertEquals(listOf("P0301", "P0133", "P0420", "C0035", "U0100", "B0001"), vag.map { it.code })
        assertEquals("Тормозная система (ABS/ESP)", vag.single { it.code == "U0100" }.system)
        assertEquals(vag, DesktopDataHolder.dtcList.value)

        val vaz = helper.scanAllDtc(VehicleManufacturer.VAZ)
        assertEquals(listOf("P0301", "P0133", "P0420", "C0040", "B0002"), vaz.map { it.code })
        assertTrue(stub.lines.any { it.endsWith("8228F1 1800FF00") } && stub.lines.any { it.endsWith("8258F1 1800FF00") })
    }
}
