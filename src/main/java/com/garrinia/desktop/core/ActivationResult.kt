/*
 * Outcome of an activation attempt: either success or an error message.
 */
package com.garrinia.desktop.core

sealed class ActivationResult {
    object Success : ActivationResult()
    data class Error(val message: String) : ActivationResult()
}
