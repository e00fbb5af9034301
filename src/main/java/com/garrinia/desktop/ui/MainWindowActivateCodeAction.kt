/*
 * Activates a license code entered in the main window and reports the result in a dialog, naming
 * the user tier after a successful activation.
 */
package com.garrinia.desktop.ui

import com.garrinia.desktop.core.ActivationResult
import com.garrinia.desktop.core.DesktopActivationManager

import javax.swing.JOptionPane

internal suspend fun MainWindow.activateCodeAction(code: String) {
    // The button stays disabled while the suspending activation call runs, so it cannot start a
    // second activation before this one returns.
    btnActivateCode.isEnabled = false
    val res = DesktopActivationManager.activateCode(code)
    btnActivateCode.isEnabled = true

    when (res) {
        is ActivationResult.Success -> {
            JOptionPane.showMessageDialog(
                this,
                "Лицензия успешно активирована!\nУровень: ${DesktopActivationManager.getUserTier().displayName}",
                "Успех",
                JOptionPane.INFORMATION_MESSAGE
            )
            // The input field is cleared only on success, so a rejected code stays in place for
            // correction.
            codeInputField.text = ""
        }
        is ActivationResult.Error -> {
            JOptionPane.showMessageDialog(
                this,
                res.message,
                "Ошибка активации",
                JOptionPane.ERROR_MESSAGE
            )
        }
    }
}
