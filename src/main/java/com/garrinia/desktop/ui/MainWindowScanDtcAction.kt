/*
 * Scans all fault codes for the selected manufacturer and shows a dialog only when the scan finds
 * none.
 */
package com.garrinia.desktop.ui

import com.garrinia.desktop.core.DesktopDataHolder

import javax.swing.JOptionPane

internal suspend fun MainWindow.scanDtcAction() {
    btnScanDtc.isEnabled = false
    val mfr = DesktopDataHolder.selectedManufacturer.value
    val dtcs = obdHelper.scanAllDtc(mfr)
    btnScanDtc.isEnabled = true
    // A non-empty result shows no dialog, and this function does not display the returned list.
    if (dtcs.isEmpty()) {
        JOptionPane.showMessageDialog(
            this,
            "Ошибок не обнаружено! Все системы в норме.",
            "Результат диагностики",
            JOptionPane.INFORMATION_MESSAGE
        )
    }
}
