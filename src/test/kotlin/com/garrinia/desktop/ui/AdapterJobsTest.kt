/*
 * Drives the PRO actions of one MainWindow against one ELM327 process, both shared across all
 * tests through the PER_CLASS lifecycle. The window is built on the event thread before the tests.
 * After each test the header's disconnect button is clicked, so each test connects again first.
 * Suspend actions run with runBlocking(Dispatchers.Swing): they execute on the Swing event thread
 * while the test thread waits for them to finish. Polling is started through reflection, and the
 * table is read after the poller's sweeps.
 */
package com.garrinia.desktop.ui

import com.garrinia.desktop.connection.elm327StandIn
import com.garrinia.desktop.connection.waitUntil
import com.garrinia.desktop.core.DesktopDataHolder
import com.garrinia.desktop.core.VehicleManufacturer
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JTable
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The PRO jobs, run from behind the licence gate by calling what each gated button calls. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdapterJobsTest {
    private lateinit var window: MainWindow
    /**
     * Started once, when the single test instance is created, and closed in close().
     */
    private val stub = elm327StandIn()

    @BeforeAll
    fun open() = SwingUtilities.invokeAndWait { window = MainWindow() }

    @AfterAll
    fun close() = SwingUtilities.invokeAndWait { window.dispose(); stub.close() }

    /** The header's disconnect button, which also stops parameter polling. */
    @AfterEach
    fun disconnect() = SwingUtilities.invokeAndWait {
        // first throws if no button's text ends with this label.
        all(window.contentPane).filterIsInstance<JButton>().first { it.text.endsWith("Отключить адаптер") }.doClick()
    }

    private fun connect() = runBlocking { assertTrue(window.obdHelper.connectWifi("127.0.0.1", stub.port)) }

    @Test
    fun `mileage reads the OBD2 distance and the engine odometer`() {
        connect()
        window.choose(VehicleManufacturer.VAG)
        // Runs the action on the event thread and blocks until it returns.
        runBlocking(Dispatchers.Swing) { window.checkMileageAction() }
        // Each row as its first three columns, compared row by row below.
        val rows = (0 until window.mileageTableModel.rowCount).map { r -> (0..2).map { window.mileageTableModel.getValueAt(r, it) } }
        assertEquals(listOf(listOf("OBD2: Пробег после сброса кодов", "300 км", "OK"),
            listOf("ЭБУ Двигателя (Маточный одометр)", "100000 км", "Считано")), rows)
        assertEquals("Данные успешно прочитаны из блоков управления.", window.mileageVerdictLabel.text)

        window.choose(VehicleManufacturer.VAZ)
        runBlocking(Dispatchers.Swing) { window.checkMileageAction() }
        // For VAZ, the second row, the engine odometer, reads another value from the same process.
        assertEquals("120000 км", window.mileageTableModel.getValueAt(1, 1))
    }

    @Test
    fun `scan, then clear empties the list and every block`() {
        connect()
        window.choose(VehicleManufacturer.VAG)
        runBlocking(Dispatchers.Swing) { window.scanDtcAction() }
        assertEquals(6, DesktopDataHolder.dtcList.value.size)
        runBlocking(Dispatchers.Swing) { window.clearDtcAction() }
        assertTrue(DesktopDataHolder.dtcList.value.isEmpty())
        // A direct rescan confirms that the blocks were cleared, not only the list.
        assertTrue(runBlocking { window.obdHelper.scanAllDtc(VehicleManufacturer.VAG) }.isEmpty())
    }

    @Test
    fun `polling a make with repeated codes and mixed headers gives each row its own value`() {
        connect()
        window.choose(VehicleManufacturer.VAZ)
        val table = all(window.contentPane).filterIsInstance<JTable>().first { it.getColumnName(1) == "PID" }
        SwingUtilities.invokeAndWait {
            // startPollingParameters is private, so it is invoked by reflection on the event
            // thread.
            MainWindow::class.java.getDeclaredMethod("startPollingParameters").apply { isAccessible = true }.invoke(window)
        }
        // The third sweep has begun, so the second one, which follows the ABS header, is written.
        waitUntil(40000) { stub.lines.count { it.endsWith(" 0104") } >= 3 }
        // Parameter name in column 2 mapped to its value in column 3; with repeated names the last
        // row wins.
        val values = (0 until table.rowCount).associate { table.getValueAt(it, 2) to table.getValueAt(it, 3) }
        assertEquals("50 %", values["Нагрузка на двигатель"])
        assertEquals("60 км/ч", values["Скорость автомобиля"])
        assertEquals("%.2f л/ч".format(4.0), values["ВАЗ: Мгновенный расход топлива"])
        assertEquals("%.1f кг/ч".format(25.0), values["ВАЗ: Массовый расход воздуха (РМРВ)"])
        assertEquals("40 шаг", values["ВАЗ: Шаги регулятора холостого хода (РХХ)"])
        assertEquals("%.1f км/ч".format(50.0), values["ВАЗ ABS: Скорость левого переднего колеса"])
        // The two wheel rows differ, 50.0 and 50.1, so each row shows its own reply.
        assertEquals("%.1f км/ч".format(50.1), values["ВАЗ ABS: Скорость правого переднего колеса"])

        // A category chosen during a sweep shrinks the table under the poller, which polls on.
        val category = all(window.contentPane).filterIsInstance<JComboBox<*>>().first { it.getItemAt(0) == "Все категории" }
        // The category is changed on the event thread while polling goes on.
        SwingUtilities.invokeAndWait { category.selectedItem = "ABS / ESP" }
        // Waits until only the two ABS rows remain and neither still shows the "--" placeholder.
        waitUntil(20000) { table.rowCount == 2 && table.getValueAt(0, 3) != "--" && table.getValueAt(1, 3) != "--" }
        assertEquals("%.1f км/ч".format(50.0), table.getValueAt(0, 3))
        // Restores the full parameter list for any later use of the shared window.
        SwingUtilities.invokeAndWait { category.selectedItem = "Все категории" }
    }
}
