/*
 * Carries one trouble code and its description, with defaults for system, severity and
 * recommendation.
 */
package com.garrinia.desktop.core

data class DtcCodeDTO(
    val code: String,
    val description: String,
    val system: String = "Engine / OBD2",
    val severity: String = "Medium",
    val recommendation: String = "Проверьте соответствующий датчик или узел."
)
