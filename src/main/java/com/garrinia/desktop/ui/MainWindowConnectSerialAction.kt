/*
 * Opens a serial link on the given port and baud rate, then starts live monitoring on success or
 * shows an error dialog on failure.
 */
package com.garrinia.desktop.ui

import javax.swing.JButton
import javax.swing.JOptionPane

internal suspend fun MainWindow.connectSerialAction(triggerBtn: JButton, port: String, baud: Int) {
    triggerBtn.isEnabled = false
    val ok = obdHelper.connectSerial(port, baud)
    triggerBtn.isEnabled = true

    if (ok) {
        obdHelper.startMonitoring()
        // The toggle button now reads as a stop control, because monitoring was just started.
        btnToggleMonitoring.text = "⏹ Стоп мониторинга"
    } else {
        JOptionPane.showMessageDialog(
            this,
            "Не удалось подключиться к $port на скорости $baud бод",
            "Ошибка связи",
            JOptionPane.ERROR_MESSAGE
        )
    }
}
