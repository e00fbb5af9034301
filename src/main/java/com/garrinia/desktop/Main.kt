/*
 * Opens a MainWindow on the Swing event thread at program start.
 */
package com.garrinia.desktop

import com.garrinia.desktop.ui.MainWindow
import javax.swing.SwingUtilities

fun main() {
    SwingUtilities.invokeLater { MainWindow().isVisible = true }
}
