/*
 * Clears stored fault codes for the currently selected manufacturer.
 */
package com.garrinia.desktop.ui

import com.garrinia.desktop.core.DesktopDataHolder

internal suspend fun MainWindow.clearDtcAction() {
    val mfr = DesktopDataHolder.selectedManufacturer.value
    obdHelper.clearDtc(mfr)
}
