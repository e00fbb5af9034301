/*
 * Checks the MainWindow layout and two of its actions on a single visible window shared by all
 * tests. Components are found by walking the whole tree under the content pane with all. all and
 * choose are also used by AdapterJobsTest.
 */
package com.garrinia.desktop.ui

import com.garrinia.desktop.core.DesktopDataHolder
import com.garrinia.desktop.core.DtcParser
import com.garrinia.desktop.core.VehicleManufacturer
import java.awt.Component
import java.awt.Container
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Every component below c, c included. */
fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

/** Chooses the make in the header combo, as a user does. */
fun MainWindow.choose(mfr: VehicleManufacturer) = SwingUtilities.invokeAndWait {
    // The make combo is the one whose first item is a VehicleManufacturer; setting selectedItem
    // fires its listeners as a user's choice does.
    all(contentPane).filterIsInstance<JComboBox<*>>().first { it.getItemAt(0) is VehicleManufacturer }.selectedItem = mfr
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainWindowTest {
    private lateinit var window: MainWindow

    /**
     * Returns the first component of type T that passes test, and throws if there is none.
     */
    private inline fun <reified T> find(crossinline test: (T) -> Boolean = { true }): T =
        all(window.contentPane).filterIsInstance<T>().first { test(it) }

    @BeforeAll
    fun open() = SwingUtilities.invokeAndWait { window = MainWindow().apply { isVisible = true } }

    @AfterAll
    fun close() = SwingUtilities.invokeAndWait { window.dispose() }

    @Test
    fun `window opens with its seven tabs and the FREE badge`() {
        // The tab pane is the one with seven tabs; index 6 is the last tab.
        val tabs = find<JTabbedPane> { it.tabCount == 7 }
        assertTrue(tabs.getTitleAt(6).contains("Подключение"))
        assertTrue(all(window.contentPane).filterIsInstance<JLabel>().any { it.text == "⭐ FREE" })
    }

    @Test
    fun `choosing a make logs it and loads standard plus that make's PIDs`() {
        // The PID table is the one with five columns and "PID" as column 1.
        val table = find<JTable> { it.columnCount == 5 && it.getColumnName(1) == "PID" }
        window.choose(VehicleManufacturer.VAG)
        val pids = (0 until table.rowCount).map { table.getValueAt(it, 1) }
        // 14 rows for VAG: the standard list begins with 0104, and the last four are the VAG PIDs.
        assertEquals(14, pids.size)
        assertEquals("0104", pids.first())
        assertEquals(listOf("22114E", "22114F", "221155", "2204FE"), pids.takeLast(4))
        assertTrue(DesktopDataHolder.connectionLog.value.last().endsWith("Выбран профиль марки: VAG (VW, Audi, Škoda, SEAT)"))
    }

    @Test
    fun `the report lists each code with its severity, or the all-clear`() = runBlocking(Dispatchers.Swing) {
        // dtcList is set directly, so the report is built with no adapter involved.
        DesktopDataHolder.dtcList.value = DtcParser.parseDtcPayload("43 03 01 01 33", "Двигатель")
        window.aiAdviceAction()
        assertTrue(window.aiOutputArea.text.contains("• [Двигатель] P0301: Пропуски зажигания в 1-м цилиндре (Важность: High)"))
        assertTrue(window.aiOutputArea.text.contains("P0133: Медленный отклик датчика кислорода (Bank 1 Sensor 1) (Важность: Medium)"))
        DesktopDataHolder.dtcList.value = emptyList()
        window.aiAdviceAction()
        // With an empty list the report gives the all-clear message instead of code lines.
        assertTrue(window.aiOutputArea.text.contains("Ошибок в блоках управления не обнаружено"))
    }
}
