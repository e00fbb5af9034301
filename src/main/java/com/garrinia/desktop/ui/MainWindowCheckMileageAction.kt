/*
 * Polls the vehicle's control units for odometer readings through the shared OBD helper, then
 * fills the mileage table and the verdict label.
 */
package com.garrinia.desktop.ui

import com.garrinia.desktop.core.DesktopDataHolder
import com.garrinia.desktop.core.MileageService

internal suspend fun MainWindow.checkMileageAction() {
    btnCheckMileage.isEnabled = false
    mileageVerdictLabel.text = "Опрос блоков управления автомобиля..."

    val mfr = DesktopDataHolder.selectedManufacturer.value
    val verdict = MileageService.analyzeOdometer(obdHelper, mfr)

    // Setting the row count to zero clears the previous check, so the table holds only this run's
    // results, one row per block.
    mileageTableModel.rowCount = 0
    verdict.results.forEach {
        mileageTableModel.addRow(arrayOf(it.blockName, "${it.mileageKm} км", it.status))
    }

    mileageVerdictLabel.text = verdict.verdict
    btnCheckMileage.isEnabled = true
}
