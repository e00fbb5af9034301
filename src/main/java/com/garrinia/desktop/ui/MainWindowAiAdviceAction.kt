/*
 * Builds an AI diagnostic report from the current fault codes, the selected manufacturer and the
 * latest live readings, and shows a placeholder message while the report is generated.
 */
package com.garrinia.desktop.ui

import com.garrinia.desktop.core.AiDiagnosticService
import com.garrinia.desktop.core.DesktopDataHolder

internal suspend fun MainWindow.aiAdviceAction() {
    btnRunAiAnalysis.isEnabled = false
    aiOutputArea.text = "Генерация отчета искусственным интеллектом..."

    // Each value is read once here, so updates that arrive while the report is generated do not
    // change the inputs to this report.
    val mfr = DesktopDataHolder.selectedManufacturer.value
    val dtcs = DesktopDataHolder.dtcList.value
    val speed = DesktopDataHolder.speedFlow.value
    val rpm = DesktopDataHolder.rpmFlow.value
    val coolant = DesktopDataHolder.coolantTempFlow.value
    val voltage = DesktopDataHolder.voltageFlow.value

    val advice = AiDiagnosticService.getDiagnosticAdvice(dtcs, mfr, speed, rpm, coolant, voltage)
    aiOutputArea.text = advice
    btnRunAiAnalysis.isEnabled = true
}
