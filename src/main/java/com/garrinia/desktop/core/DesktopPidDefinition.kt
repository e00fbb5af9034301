package com.garrinia.desktop.core

/**
 * formula turns the raw response text into the displayed value; header defaults to 7E0.
 */
data class DesktopPidDefinition(
    val pid: String,
    val name: String,
    val unit: String,
    val category: PidCategory,
    val header: String = "7E0",
    val filter: String? = null,
    val sessionCmd: String? = null,
    val formula: (String) -> String
)
