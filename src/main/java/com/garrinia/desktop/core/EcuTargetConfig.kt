package com.garrinia.desktop.core

/**
 * Configuration for a specific ECU (Electronic Control Unit).
 */
data class EcuTargetConfig(
    val header: String,
    val filter: String? = null,
    val isCan: Boolean = true,
    val sessionCmd: String? = "10C0",
    val readDtcCmd: String = "1902FF",
    val clearDtcCmd: String = "14FFFFFF"
)
